/*
 * Holds a sheet's id, name and query; only the id can be changed after construction.
 */
package com.zenvatro.workbook;

public class Sheet {
    //Attributes
    private String id;
    private String name;
    private String query;

    public Sheet(String id, String name, String query) {
        this.id = id;
        this.name = name;
        this.query = query;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
