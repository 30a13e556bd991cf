/*
 * Models a folder tree for sheets, where each node keeps its child folders keyed by folder id and
 * its sheets as a map from sheet id to sheet name. Lookups, renames and removals start at the node
 * they are called on and recurse into child folders, so a call on the root covers the whole tree.
 * Every method that touches the maps first calls ensureNotNull.
 */
package com.zenvatro.workbook;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SheetDirectory {
    //Attributes
    private String                      id;
    private String                      name;
    /**
     * Child folders keyed by each child's own id, so the id must be set before the child is added.
     */
    private Map<String, SheetDirectory> folders;
    /**
     * Maps sheet id to sheet name; only names are kept, not Sheet objects.
     */
    private Map<String, String>         sheets;

    public SheetDirectory(String name) {
        this.folders = new HashMap<>();
        this.sheets = new HashMap<>();
        this.name = name;
    }

    /**
     * Recreates either map if it is null, so the methods below can read and write them without
     * null checks.
     */
    private void ensureNotNull() {
        if (sheets == null) {
            sheets = new HashMap<>();
        }
        if (folders == null) {
            folders = new HashMap<>();
        }

    }

    public void addSheet(Sheet sheet) {
        ensureNotNull();
        sheets.put(sheet.getId(), sheet.getName());
    }

    public void addFolder(SheetDirectory directory) {
        ensureNotNull();
        // Adding a folder whose id is already present replaces the earlier child and its whole
        // subtree.
        folders.put(directory.getId(), directory);
    }

    /**
     * Removes the id at this level and then in every remaining subtree, so a matching id is
     * removed at every depth.
     */
    public void removeFolder(String folderId) {
        ensureNotNull();
        folders.remove(folderId);
        for (SheetDirectory d : folders.values()) {
            d.removeFolder(folderId);
        }

    }

    public Collection<SheetDirectory> getFolders() {
        ensureNotNull();
        return folders.values();
    }

    /**
     * Checks direct children first and only then searches each child's subtree; with two nested
     * "Reports" folders, the shallower one is returned when it is a direct child, otherwise
     * whichever subtree the HashMap iterates first wins.
     */
    public Optional<SheetDirectory> getFolderByName(String name) {
        ensureNotNull();
        Optional<SheetDirectory> dir =
                folders.values()
                        .stream()
                        .filter(directory -> directory.getName().equals(name))
                        .findFirst();
        if (dir.isPresent()) {
            return dir;
        }

        for (SheetDirectory d : folders.values()) {
            dir = d.getFolderByName(name);
            if (dir.isPresent()) {
                return dir;
            }
        }

        return Optional.empty();
    }

    /**
     * Looks up the id among direct children, then depth-first in each subtree; this node's own id
     * is never matched.
     */
    public Optional<SheetDirectory> getFolder(String id) {
        ensureNotNull();
        SheetDirectory sd = folders.get(id);
        if (sd != null) {
            return Optional.of(sd);
        }

        for (SheetDirectory d : folders.values()) {
            Optional<SheetDirectory> dir = d.getFolder(id);
            if (dir.isPresent()) {
                return dir;
            }
        }
        return Optional.empty();
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns sheet ids, as the map's live key view, and only for this level.
     */
    public Set<String> getSheets() {
        ensureNotNull();
        return sheets.keySet();
    }

    /**
     * Matches names at this level only and returns the matched name itself, not the sheet's id.
     */
    public Optional<String> getSheetByName(String name) {
        ensureNotNull();
        return sheets.values().stream().filter(s -> s.equals(name)).findFirst();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * Refreshes the stored name wherever the sheet's id is already present, at any depth; a sheet
     * not yet present is never added.
     */
    public void update(Sheet sheet) {
        ensureNotNull();
        if (sheets != null && sheets.containsKey(sheet.getId())) {
            this.addSheet(sheet);
        }
        if (folders != null) {
            for (SheetDirectory folder : folders.values()) {
                folder.update(sheet);
            }
        }

    }

    /**
     * Removes the sheet id from this level and every descendant.
     */
    public void removeSheet(String sheetId) {
        ensureNotNull();
        if (sheets != null) {
            sheets.remove(sheetId);
        }
        if (folders != null) {
            for (SheetDirectory folder : folders.values()) {
                folder.removeSheet(sheetId);
            }
        }

    }

    /**
     * True as soon as the id is found at this level or in any descendant, searched depth-first.
     */
    public boolean sheetExist(String sheetId) {
        ensureNotNull();
        if (sheets != null && sheets.containsKey(sheetId)) {
            return true;
        }
        if (folders != null) {
            for (SheetDirectory folder : folders.values()) {
                if (folder.sheetExist(sheetId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
