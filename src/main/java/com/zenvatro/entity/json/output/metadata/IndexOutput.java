/*
 * Collects an index's parts in insertion order, with a key-to-part map beside the list so get can
 * return an existing part or create one on first use.
 */
package com.zenvatro.entity.json.output.metadata;

import com.zenvatro.entity.json.output.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexOutput implements Output {
    
    private String name;
    private List<IndexPart> parts = new ArrayList<>();
    /**
     * Marked transient so serialization that honours the modifier skips it; it only mirrors the
     * list by key.
     */
    private transient Map<String, IndexPart> map = new HashMap<>();
    
    public IndexOutput(String name) {
        this.name = name;
    }

    public void add(IndexPart p) {
        parts.add(p);
        map.put(p.getKey(), p);
    }
    
    /**
     * A missing key creates an empty part and appends it to both the list and the map.
     */
    public IndexPart get(String key) {
        IndexPart part = map.get(key);
        if (part == null) {
            part = new IndexPart(key);
            parts.add(part);
            map.put(key, part);
        }
        return part;
    }
    
}
