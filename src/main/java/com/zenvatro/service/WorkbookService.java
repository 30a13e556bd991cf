/*
 * Holds workbooks and their sheets in two static maps. Each workbook is saved as one JSON file
 * that includes its folder tree, and each sheet is saved as a separate file. All workbooks are
 * loaded at startup by loadWorkbooks, while sheets are read lazily by getSheet and then cached.
 * Folder and sheet changes first modify the Workbook object or the sheet cache and file, then call
 * save so the workbook file matches the tree. Admins see every workbook; other users see only
 * shared ones or those they own.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.SheetDirectoryInput;
import com.zenvatro.entity.model.User;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;
import com.zenvatro.workbook.Sheet;
import com.zenvatro.workbook.SheetDirectory;
import com.zenvatro.workbook.Workbook;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkbookService {

    private static final Logger LOGGER = LogManager.getLogger(WorkbookService.class);

    private static final Map<String, Workbook> WORKBOOKS = new ConcurrentHashMap<>();
    /**
     * Sheet cache by id; it holds only sheets that were registered, updated or already read
     * through getSheet, not every sheet on disk.
     */
    private static final Map<String, Sheet> SHEETS = new ConcurrentHashMap<>();

    private static final String ROOT_NAME_DIRECTORY = "root";

    /**
     * Empties both caches only; files on disk stay.
     */
    public static void clear() {
        WORKBOOKS.clear();
        SHEETS.clear();
    }

    public static String createFolder(Workbook workbook, SheetDirectoryInput input) throws IOException {
        // An empty or null base id places the new folder under the workbook's root directory.
        if (StringUtils.isEmpty(input.getBaseDirectoryId())) {
            input.setBaseDirectoryId(workbook.getDirectoryRoot().getId());
        }
        String uuid = workbook.createFolder(input.getBaseDirectoryId(), input.getSheetFolder());
        save(workbook);

        return uuid;
    }

    public static void deleteFolder(String folderId, Workbook workbook) throws IOException {
        workbook.removeFolder(folderId);
        save(workbook);
    }

    public static void updateFolder(String folderId, Workbook workbook, SheetDirectoryInput newFolder) throws IOException {
        Optional<SheetDirectory> sd = workbook.getFolder(folderId);
        // An unknown folder id is ignored silently, and only the name is copied from the input.
        if (!sd.isPresent()) {
            return;
        }
        sd.get().setName(newFolder.getSheetFolder().getName());
        save(workbook);
    }

    public static String register(Workbook workbook) throws IOException {
        String workbookId = UUID.randomUUID().toString();

        // Newly registered workbooks always get a fresh root directory with id "root", replacing
        // any tree they carried.
        SheetDirectory root = new SheetDirectory(ROOT_NAME_DIRECTORY);
        root.setId(ROOT_NAME_DIRECTORY);
        workbook.setDirectoryRoot(root);

        return register(workbookId, workbook);
    }

    public static String register(String workbookId, Workbook workbook) throws IOException {
        // The id is set before caching and saving, so the file name matches it.
        workbook.setId(workbookId);
        WORKBOOKS.put(workbook.getId(), workbook);

        save(workbook);
        return workbook.getId();
    }

    public void delete(String workbookId) throws IOException {
        // Only the workbook's cache entry and file are removed; SHEETS is left unchanged.
        WORKBOOKS.remove(workbookId);
        String path = Configuration.getInstance().getWorkbookFile(workbookId);
        IO.delete(path);
    }

    public boolean exists(String workbookId) {
        // The null check is needed because ConcurrentHashMap rejects a null key.
        return workbookId != null && WORKBOOKS.containsKey(workbookId);
    }

    public Workbook get(String workbookId) {
        return exists(workbookId) ? WORKBOOKS.get(workbookId) : null;
    }

    public static Optional<Workbook> getByName(String name) {
        // The match is case-insensitive; with several matches, the first in the map's iteration
        // order wins, and that order is not specified.
        return WORKBOOKS.values().stream()
                .filter(c -> c.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    public Collection<Workbook> getAll() {
        return Collections.unmodifiableCollection(WORKBOOKS.values());
    }

    public Workbook getWorkbookOf(User user, String workbookId) {
        return getAllWorkbooksOf(user).stream()
                .filter(workbook -> workbook.getId().equals(workbookId))
                .findFirst()
                .orElse(null);
    }

    /**
     * The owner comparison is case-insensitive; admins get the live view, other users a snapshot
     * list.
     */
    public Collection<Workbook> getAllWorkbooksOf(User user) {
        // Admin can see all
        if (Configuration.getInstance().isAdmin(user.getName())) {
            return getAll();
        }
        // Filter workbook shared or user's creation
        return getAll().stream()
                .filter(workbook -> workbook.isShared() || user.getName().equalsIgnoreCase(workbook.getOwner()))
                .collect(Collectors.toList());
    }

    public boolean hasWorkbook(User user, String workbookId) {
        return getWorkbookOf(user, workbookId) != null;
    }

    public static void loadWorkbooks() {
        try {
            List<Workbook> workbooks = fetchWorkbooks();
            for (Workbook workbook : workbooks) {
                // Re-registering with the stored id re-caches the workbook and rewrites its file.
                register(workbook.getId(), workbook);
            }
            LOGGER.info(workbooks.size() + " workbooks loaded.");
        } catch (IOException e) {
            LOGGER.error("Error during loading of workbooks.", e);
        }
    }

    private static List<Workbook> fetchWorkbooks() throws IOException {
        List<Workbook> workbooks = new LinkedList<>();
        String path = Configuration.getInstance().getWorkbookFolder();
        if (!IO.fileExists(path)) {
            IO.mkdirIfNotExists(path);
            return Collections.emptyList();
        }
        // No extension filter is applied, so every file in the folder is parsed, and a
        // non-workbook file only logs an error.
        List<String> workbookFiles = IO.listFiles(path, false);
        for (String file : workbookFiles) {
            String filePath = path + file;
            // The read sits outside the try, so an IOException aborts the whole load and no
            // workbook is registered.
            String content = IO.readFile(filePath);
            try {
                Workbook workbook = Json.fromJson(content, Workbook.class);
                workbooks.add(workbook);
            } catch (Exception e) {
                LOGGER.error("Unable to load workbook (" + filePath + ") (" + e.getMessage() + ")");
            }
        }
        return workbooks;
    }

    public static void save(Workbook workbook) throws IOException {
        String path = Configuration.getInstance().getWorkbookFile(workbook.getId());
        // The folder is ensured on every save, so the first save also works.
        IO.mkdirIfNotExists(Configuration.getInstance().getWorkbookFolder());
        IO.write(path, Json.toJson(workbook));
    }

    public static String registerSheet(Workbook workbook, SheetDirectory directory, Sheet sheet) throws IOException {
        String id = UUID.randomUUID().toString();
        sheet.setId(id);
        // The sheet is cached and written before being linked into the directory, and the workbook
        // is saved last so its tree refers to the new id.
        SHEETS.put(id, sheet);
        saveSheet(sheet);
        directory.addSheet(sheet);
        save(workbook);
        return id;
    }

    private static void saveSheet(Sheet sheet) throws IOException {
        String path = Configuration.getInstance().getSheetFile(sheet.getId());
        IO.mkdirIfNotExists(Configuration.getInstance().getSheetFolder());
        IO.write(path, Json.toJson(sheet));
    }

    public Sheet getSheet(String sheetId) {
        Sheet s = SHEETS.get(sheetId);
        if (s != null) {
            return s;
        }
        String path = Configuration.getInstance().getSheetFile(sheetId);
        LOGGER.info("Loading sheet " + sheetId + " from " + path);
        try {
            // A missing file returns null without caching anything; a read failure also returns
            // null.
            if (!IO.fileExists(path)) {
                return null;
            }
            String content = IO.readFile(path);
            s = Json.fromJson(content, Sheet.class);
            // Cached under the requested id, so later calls skip the disk.
            SHEETS.put(sheetId, s);
            return s;
        } catch (IOException ex) {
            LOGGER.error("Fail loading sheet " + sheetId, ex);
            return null;
        }
    }

    public static Optional<Sheet> getSheetByName(String name) {
        // Searches only cached sheets and compares case-sensitively, unlike getByName.
        return SHEETS.values().stream()
                .filter(s -> s.getName().equals(name))
                .findFirst();
    }

    public void updateSheet(String sheetId, Workbook workbook, Sheet newSheet) throws IOException {
        // The given id overrides any id in newSheet, and the file is written before the cache
        // changes.
        newSheet.setId(sheetId);
        saveSheet(newSheet);

        Sheet oldSheet = SHEETS.get(sheetId);
        SHEETS.put(sheetId, newSheet);

        // A sheet not cached yet may have been renamed too, so the workbook tree is updated.
        if (oldSheet == null || !oldSheet.getName().equals(newSheet.getName())) {
            workbook.update(newSheet);
            save(workbook);
        }
    }

    public static void deleteSheet(String sheetId, Workbook workbook) throws IOException {
        String path = Configuration.getInstance().getSheetFile(sheetId);
        // The file, the cache entry and the tree entry are removed in that order, and then the
        // workbook is saved.
        IO.delete(path);
        SHEETS.remove(sheetId);
        workbook.removeSheet(sheetId);
        save(workbook);
    }
}
