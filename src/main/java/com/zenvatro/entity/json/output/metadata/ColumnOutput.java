/*
 * Holds a column's name, type, source and comment, set once by the constructor; the class exposes
 * no getters or setters.
 */
package com.zenvatro.entity.json.output.metadata;

public class ColumnOutput {
    
    private String name;
    private String type;
    private String source;
    private String comment;
    
    public ColumnOutput(String name, String type, String source, String comment) {
        this.name = name;
        this.type = type;
        this.source = source;
        this.comment = comment;
    }
}
