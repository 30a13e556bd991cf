/*
 * Wraps a single version string fixed at construction.
 */
package com.zenvatro.entity.json.output.metadata;

public class VersionOutput {
    
    private final String version;
    
    public VersionOutput(String version) {
        this.version = version;
    }
}
