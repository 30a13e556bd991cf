/*
 * Holds a flat description of an index, keeping count and size as longs and everything else as
 * strings.
 */
package com.zenvatro.entity.json.output.metadata;

import com.zenvatro.entity.json.output.Output;

public class OldIndexOutput implements Output {
    
    private String name;
    private long count;
    private long size;
    private String keys;
    private String values;
    private String aggregates;
    private String prejoins;
    
    public OldIndexOutput(String name, String count, String size, String keys, String values, String aggregates,String prejoins) {
        this.name = name;
        // Long.parseLong throws NumberFormatException for null, blank or non-numeric text, so
        // count and size must be plain integers such as "42".
        this.count = Long.parseLong(count);
        this.size = Long.parseLong(size);
        this.keys = keys;
        this.values = values;
        this.aggregates = aggregates;
        this.prejoins = prejoins;
    }
}
