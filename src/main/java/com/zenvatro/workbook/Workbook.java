/*
 * Holds a workbook's identity and sharing flag plus the root of its sheet folder tree. Folder and
 * sheet operations go to that root, which searches the tree recursively. The root must be set with
 * setDirectoryRoot before any of them, otherwise they throw NullPointerException.
 */
package com.zenvatro.workbook;

import java.util.Optional;
import java.util.UUID;

public class Workbook {
    //Attributes
    private String          id;
    private String          owner;
    private String          name;
    private boolean         shared;
    /**
     * Top folder; the no-argument and four-argument constructors leave it null.
     */
    private SheetDirectory  root;

    public Workbook() {
    }

    public Workbook(String id, String owner, String name, boolean shared) {
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.shared = shared;
    }

    public String getOwner() {
        return owner;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isShared() {
        return shared;
    }

    public SheetDirectory getDirectoryRoot() {
        return root;
    }

    public void setDirectoryRoot(SheetDirectory directoryRoot) {
        this.root = directoryRoot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean folderExists(String sheetDirectoryId) {
        return getFolder(sheetDirectoryId).isPresent();
    }

    /**
     * Only the root's id is compared ignoring case; ids below it must match exactly. A null id
     * throws NullPointerException.
     */
    public Optional<SheetDirectory> getFolder(String sheetDirectoryId) {
        if (sheetDirectoryId.equalsIgnoreCase(root.getId())) {
            return Optional.ofNullable(root);
        }
        return root.getFolder(sheetDirectoryId);
    }

    /**
     * The root itself can't be removed this way, because removeFolder only looks at its children.
     */
    public void removeFolder(String folderId) {
        root.removeFolder(folderId);
    }

    public Optional<SheetDirectory> getFolderByName(String name) {
        return root.getFolderByName(name);
    }

    /**
     * Replaces any id the caller set with a random UUID, attaches the folder under the base
     * folder, and returns the new id. Throws IllegalArgumentException if the base folder is not
     * found.
     */
    public String createFolder(String baseDirectoryId, SheetDirectory sheetDirectory) {
        Optional<SheetDirectory> directory = this.getFolder(baseDirectoryId);
        if (!directory.isPresent()) {
            throw new IllegalArgumentException("The base folder id doesn't exist in this workbook.");
        }
        String uuid = UUID.randomUUID().toString();
        sheetDirectory.setId(uuid);
        directory.get().addFolder(sheetDirectory);
        return uuid;
    }

    /**
     * Searches the root and all of its descendants for the sheet id.
     */
    public boolean sheetExists(String sheetId) {
        return getDirectoryRoot().sheetExist(sheetId);
    }

    /**
     * Only renames sheets already in the tree; it does not place new ones.
     */
    public void update(Sheet sheet) {
        root.update(sheet);
    }

    public void removeSheet(String sheetId) {
        root.removeSheet(sheetId);
    }
}
