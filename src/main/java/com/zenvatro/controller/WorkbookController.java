/*
 * Serves workbooks, and the folders and sheets inside them, under /workbooks, with every handler
 * given the current User. Each route that names a workbook first runs validateAndGet, which turns
 * an unknown id into NotFoundException and a workbook hasWorkbook refuses into
 * UnauthorizedException, then loads the workbook for that user. Folder and sheet routes also
 * confirm that the given id belongs to that workbook before WorkbookService reads or changes it.
 * Handlers that only change state return an empty string, which Json::toJson serializes as the
 * response body.
 */
package com.zenvatro.controller;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatro.entity.error.NotFoundException;
import com.zenvatro.entity.error.UnauthorizedException;
import com.zenvatro.entity.json.SheetDirectoryInput;
import com.zenvatro.entity.json.SheetInputOutput;
import com.zenvatro.entity.model.User;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.WorkbookService;
import com.zenvatro.workbook.Sheet;
import com.zenvatro.workbook.SheetDirectory;
import com.zenvatro.workbook.Workbook;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import spark.Spark;

public class WorkbookController implements Controller {

    private final WorkbookService service;

    public WorkbookController() {
        this.service = new WorkbookService();
    }

    @Override
    public void register() {
        Spark.path("/workbooks", this::routes);
    }

    private void routes() {
        // Workbooks
        Spark.post("", (req, res) -> create(currentUser(req), req.body()), Json::toJson);
        Spark.get("", (req, res) -> getAll(currentUser(req)), Json::toJson);
        Spark.get("/:workbook-id", (req, res) -> get(currentUser(req), req.params(":workbook-id")), Json::toJson);
        Spark.delete("/:workbook-id", (req, res) -> delete(currentUser(req), req.params(":workbook-id")), Json::toJson);
        Spark.put("/:workbook-id", (req, res) -> update(currentUser(req), req.params(":workbook-id"), req.body()), Json::toJson);

        // Folders
        Spark.post("/:workbook-id/folders", (req, res) -> createFolder(currentUser(req), req.params(":workbook-id"), req.body()), Json::toJson);
        // Folder and sheet routes sit under a workbook id, so their handlers check the workbook
        // before the folder or sheet id.
        Spark.delete("/:workbook-id/folders/:folder-id",
                (req, res) -> deleteFolder(currentUser(req), req.params(":workbook-id"), req.params(":folder-id")),
                Json::toJson);
        Spark.put("/:workbook-id/folders/:folder-id",
                (req, res) -> updateFolder(currentUser(req), req.params(":workbook-id"), req.params(":folder-id"), req.body()),
                Json::toJson);

        // Sheets
        Spark.post("/:workbook-id/sheets", (req, res) -> createSheet(currentUser(req), req.params(":workbook-id"), req.body()), Json::toJson);
        Spark.get("/:workbook-id/sheets/:sheet-id", (req, res) -> getSheet(currentUser(req), req.params(":workbook-id"), req.params(":sheet-id")), Json::toJson);
        Spark.put("/:workbook-id/sheets/:sheet-id",
                (req, res) -> updateSheet(currentUser(req), req.params(":workbook-id"), req.params(":sheet-id"),
                        req.body()),
                Json::toJson);
        Spark.delete("/:workbook-id/sheets/:sheet-id",
                (req, res) -> deleteSheet(currentUser(req), req.params(":workbook-id"), req.params(":sheet-id")),
                Json::toJson);
    }

    private Object updateSheet(User currentUser, String workbookId, String sheetId, String body) throws IOException {
        Workbook workbook = validateAndGet(currentUser, workbookId);
        // The sheet id is checked against this workbook before the body is parsed, so an unknown
        // id is reported even when the body is malformed.
        validateSheetId(workbook, sheetId);
        Sheet newSheet = Json.fromJson(body, Sheet.class);
        service.updateSheet(sheetId, workbook, newSheet);
        return "";
    }

    private Object deleteSheet(User user, String workbookId, String sheetId) throws IOException {
        Workbook workbook = validateAndGet(user, workbookId);
        validateSheetId(workbook, sheetId);
        service.deleteSheet(sheetId, workbook);
        return "";
    }

    private Object updateFolder(User currentUser, String workbookId, String folderId, String body) throws IOException {
        Workbook workbook = validateAndGet(currentUser, workbookId);
        // Same order as updateSheet: workbook access first, then folder membership, then parsing.
        validateFolderId(workbook, folderId);
        SheetDirectoryInput newFolder = Json.fromJson(body, SheetDirectoryInput.class);
        service.updateFolder(folderId, workbook, newFolder);
        return "";
    }

    private Object deleteFolder(User user, String workbookId, String folderId) throws IOException {
        Workbook workbook = validateAndGet(user, workbookId);
        validateFolderId(workbook, folderId);
        service.deleteFolder(folderId, workbook);
        return "";
    }

    private Object create(User user, String content) throws IOException {
        Workbook workbook = Json.fromJson(content, Workbook.class);

        // The owner always comes from the caller, whatever owner the request body carried.
        workbook.setOwner(user.getName());
        String id = service.register(workbook);

        // Every new workbook gets a first folder named after it under base directory ROOT, e.g.
        // workbook "Sales" gets folder "Sales". This happens after register, and the id from
        // register is what the client receives.
        SheetDirectoryInput input = new SheetDirectoryInput();
        input.setBaseDirectoryId("ROOT");
        input.setFolder(new SheetDirectory(workbook.getName()));

        WorkbookService.createFolder(workbook, input);

        return id;
    }

    private Object getAll(User user) {
        return service.getAllWorkbooksOf(user);
    }

    private Object get(User user, String workbookId) {
        validate(user, workbookId);
        // Returns the whole workbook as loaded for this user, serialized by Json::toJson.
        return validateAndGet(user, workbookId);
    }

    private Object delete(User user, String workbookId) throws IOException {
        // Deletion happens only after the existence and access checks pass, and the id is echoed
        // back.
        validate(user, workbookId);
        service.delete(workbookId);
        return workbookId;
    }

    private Object update(User user, String workbookId, String body) throws IOException {
        Workbook workbook = validateAndGet(user, workbookId);
        Workbook newWorkbook = Json.fromJson(body, Workbook.class);
        // Only the name and the sharing flag are taken from the body; owner, folders and sheets
        // stay as loaded, then the result is saved and returned.
        workbook.setName(newWorkbook.getName());
        workbook.setShared(newWorkbook.isShared());
        WorkbookService.save(workbook);
        return workbook;
    }

    private Object createSheet(User user, String workbookId, String body) throws IOException {
        Workbook workbook = validateAndGet(user, workbookId);

        SheetInputOutput input = Json.fromJson(body, SheetInputOutput.class);

        String folderId = input.getBaseDirectoryId();
        Sheet sheet = input.getSheet();

        // The folder is checked before getFolder(...).get(), so the Optional is opened only for an
        // id that folderExists accepted; an empty id is refused too.
        validateFolderId(workbook, input.getBaseDirectoryId());

        SheetDirectory directory = workbook.getFolder(folderId).get();

        // The sheet is registered within the chosen folder, and the service's result is returned.
        return service.registerSheet(workbook, directory, sheet);
    }

    private Object createFolder(User user, String workbookId, String body) throws IOException {
        Workbook workbook = validateAndGet(user, workbookId);
        SheetDirectoryInput input = Json.fromJson(body, SheetDirectoryInput.class);
        // Returns whatever WorkbookService.createFolder yields for the parsed input; create uses
        // the same call for a workbook's first folder.
        return WorkbookService.createFolder(workbook, input);
    }

    private Object getSheet(User currentUser, String workbookId, String sheetId) {
        Workbook workbook = validateAndGet(currentUser, workbookId);
        validateSheetId(workbook, sheetId);
        // The sheet is fetched by id alone, and the membership check above is what ties it to this
        // workbook.
        return service.getSheet(sheetId);
    }

    /*
     * HELPERS
     */

    @VisibleForTesting
    private Workbook validateAndGet(User user, String workbookId) {
        // Validate workbook ID is valid
        if (!service.exists(workbookId)) {
            // Existence is tested before access, so an unknown id and a workbook hasWorkbook
            // refuses give different errors.
            throw new NotFoundException("The workbook ID requested was not found.");
        }

        // Validate workbook is available to user
        if (!service.hasWorkbook(user, workbookId)) {
            throw new UnauthorizedException("You are not able to use the workbook " + workbookId);
        }

        // Return workbook
        return service.getWorkbookOf(user, workbookId);
    }

    /**
     * Runs validateAndGet only for its checks and discards the workbook.
     */
    private void validate(User user, String workbookId) {
        validateAndGet(user, workbookId);
    }

    private void validateFolderId(Workbook workbook, String folderId) {
        // Null and empty ids are refused before the workbook is asked. For example, "" gives
        // "Folder id is empty.", while an id "f9" absent from the workbook gives the second error.
        if (StringUtils.isEmpty(folderId)) {
            throw new IllegalArgumentException("Folder id is empty.");
        }

        if (!workbook.folderExists(folderId)) {
            throw new IllegalArgumentException("Folder id " + folderId + " doesn't exists in this workbook.");
        }
    }

    private void validateSheetId(Workbook workbook, String sheetId) {
        // Works like validateFolderId, for sheets: the empty id is checked first, then membership
        // in this workbook.
        if (StringUtils.isEmpty(sheetId)) {
            throw new IllegalArgumentException("Sheet id is empty.");
        }

        if (!workbook.sheetExists(sheetId)) {
            throw new IllegalArgumentException("Sheet id " + sheetId + " doesn't exists in this workbook.");
        }
    }

}
