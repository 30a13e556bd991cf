/*
 * Pairs a key with an ordered list of values that addValue appends to, duplicates included; only
 * the key can be read back.
 */
package com.zenvatro.entity.json.output.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexPart {
    private String key;
    private List<String> values = new ArrayList<>();
    
    public IndexPart(String key) {
        this.key = key;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public void addValue(String value) {
        this.values.add(value);
    }
    
}
