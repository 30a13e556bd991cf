/*
 * Stores a saved query identified by project and name, with its text serialized under the hiveQL
 * key and a version tag that drives a one-time text migration. Every constructor that takes
 * arguments tags the query V174; only the no-argument constructor leaves version null, which
 * handleMigration treats as not yet migrated. That method rewrites the text once and then stamps
 * V174, so later calls change nothing.
 */
package com.zenvatro.entity.model;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.entity.json.NamedQueryInputOutput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NamedQuery implements Cloneable {
    private static final Logger LOGGER = LogManager.getLogger(NamedQuery.class);

    private String project;
    private String name;

    @SerializedName("hiveQL")
    private String query;

    private Version version;

    public enum Version {
        /**
         * Version initiale
         */
        V174
    }

    public NamedQuery() {
    }

    /**
     * Copies project, name and query from the input object and tags the result V174.
     */
    public NamedQuery(NamedQueryInputOutput inputOutput) {
        this(inputOutput.getProject(), inputOutput.getName(), inputOutput.getQuery());
    }

    public NamedQuery(String project, String name, String query) {
        this(project, name, query, Version.V174);
    }

    public NamedQuery(String project, String name, String query, Version v) {
        this.project = project;
        this.name = name;
        this.query = query;
        this.version = v;
    }

    public Version getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Returns true only when the version was null and the text was rewritten; in every case the
     * version ends as V174, so a second call returns false.
     */
    public boolean handleMigration() {
        boolean migrated = false;
        if (this.version == null) {
            int count = 0;

            // When version is null the query text must be non-null, or length() throws
            // NullPointerException here.
            StringBuilder sb = new StringBuilder(this.query.length());

            // True when the previous character was a newline that was kept, so consecutive
            // newlines alternate between kept and dropped.
            boolean seenNewline = false;
            for (int n = 0; n < this.query.length(); n++) {
                char c = this.query.charAt(n);
                // Worked example: a\n\nb keeps the first newline and drops the second, giving a\nb
                // with count 1; a\n\n\nb gives a\n\nb, also with count 1. Only '\n' is checked, so
                // in \r\n\r\n the \r between the newlines resets the state and nothing is dropped.
                if (c == '\n') {
                    if (!seenNewline) {
                        seenNewline = true;
                        sb.append("\n");
                    } else {
                        seenNewline = false;
                        count++;
                    }
                } else {
                    seenNewline = false;
                    sb.append(c);
                }
            }
            migrated = true;
            // count is the number of newline characters dropped.
            if (LOGGER.isInfoEnabled()) LOGGER.info("Query migrated to V174, " + count + " lines removed.");
            this.query = sb.toString();
        }
        this.version = Version.V174;
        return migrated;
    }

    @Override
    public String toString() {
        return "NamedQuery{" +
                ", project='" + project + '\'' +
                ", name='" + name + '\'' +
                ", query='" + query + '\'' +
                '}';
    }
    
    @Override
    public NamedQuery clone() {
        // Builds a new object with the same four field values, including the version, so a null
        // version stays null in the copy.
        return new NamedQuery(this.project, this.name, this.query, this.version);
    }
}
