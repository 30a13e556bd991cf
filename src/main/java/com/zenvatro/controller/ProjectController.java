/*
 * Exposes CRUD and duplication routes for projects over Spark and delegates storage to
 * ProjectService. Create and duplicate stamp the creator from the Token that authentication stored
 * under AuthenticationController.USER. Read routes return clones with the password set to null.
 * Update invalidates the Hive connection pool when the connection settings change. Checked
 * IOExceptions from the service are rethrown as RuntimeException. Missing projects raise
 * NotFoundException on get and remove, but IllegalArgumentException on update and duplicate.
 */
package com.zenvatro.controller;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatro.entity.error.NotFoundException;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.Token;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.hive.HiveTransport;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.ProjectService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;

public class ProjectController implements Controller {
  private static final Logger LOGGER = LogManager.getLogger(ProjectController.class);

  /**
   * Appended to the source name on duplication, so duplicating "sales" creates "sales_duplicated".
   */
  @VisibleForTesting
  public static final String PROJECT_NAME_DUPLICATE_SUFFIX = "_duplicated";

  private final ProjectService projectService = new ProjectService();

  @Override
  public void register() {
    Spark.post("/project", (req, res) -> create(req, res));
    Spark.get("/projects", (req, res) -> list(req), Json::toJson);
    Spark.get("/project/:name", (req, res) -> get(req.params("name")), Json::toJson);
    Spark.post("/project/:name/duplicate", (req, res) -> duplicate(req, res, req.params("name")),
        Json::toJson);
    Spark.delete("/project/:name", (req, res) -> remove(req.params("name"), res));

    // The name in the path selects the stored project to change; the body supplies the new values.
    Spark.put("/project/:name", (req, res) -> update(req, req.params("name")));
  }

  /**
   * Update a project
   *
   * @param request
   * @param name
   * @return
   */
  private String update(Request request, String name) {
    try {
      String body = request.body();
      Project current = Json.fromJson(body, Project.class);
      // Json.fromJson yields null for an empty body, so this check covers that case before the
      // service is used.
      if (current == null) {
        throw new IllegalArgumentException("Invalid body. Can't update " + name);
      }

      Optional<Project> old = ProjectService.get(name);
      if (!old.isPresent()) {
        throw new IllegalArgumentException("Project " + name + " doesn't exist");
      }

      Project oldProject = old.get();
      // oldProject is still needed after the service update, for the connection comparison below.
      projectService.update(oldProject, current);

      // The pool is keyed by the connection built from the new project values, so pooled
      // connections for the new settings are dropped whenever the connection changed.
      if (!oldProject.isSameConnection(current)) {
        HiveTransport.invalidatePool(VConnection.projectToVConnection(current));
      }

      return "{}";
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Create a project
   *
   * @param request
   * @param res
   * @return
   */
  public String create(Request request, Response res) {
    try {
      String body = request.body();
      Project project = Json.fromJson(body, Project.class);
      // Validation runs before the existence check, so a blank name is reported as invalid rather
      // than compared against stored projects.
      validate(project);

      // Relies on Project equality against every stored project.
      if (ProjectService.getAll().contains(project)) {
        throw new IllegalArgumentException("Project " + project.getName() + " already exist");
      }

      // Set current user to whom the creator is assigned
      Token t = request.attribute(AuthenticationController.USER);
      // The creator comes from the authenticated token, so any creator value sent in the body is
      // replaced.
      project.setCreator(t.getUserName());

      projectService.create(project);

      res.status(201);

      // Echoes the raw request body, not the stored project.
      return body;
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Duplicate a project
   *
   * @param request
   * @param res
   * @param name
   * @return
   */
  private synchronized String duplicate(Request request, Response res, String name) {
    try {
      Optional<Project> project = ProjectService.get(name);
      if (!project.isPresent()) {
        throw new IllegalArgumentException("Project " + name + " doesn't exist");
      }

      Project duplicate = project.get().clone();
      Token t = request.attribute(AuthenticationController.USER);
      duplicate.setName(duplicate.getName() + PROJECT_NAME_DUPLICATE_SUFFIX);
      duplicate.setCreator(t.getUserName());
      if (ProjectService.getAll().contains(duplicate)) {
        throw new IllegalArgumentException("Project " + duplicate.getName() + " already exist");
      }
      projectService.create(duplicate);

      res.status(201);
      return "{}";
    } catch (IOException e) {
      LOGGER.error("Error during project " + name + "  duplication", e);
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Get a project by its name
   *
   * @param name
   * @return
   */
  public Project get(String name) {
    Optional<Project> project = ProjectService.get(name);
    if (!project.isPresent()) {
      throw new NotFoundException("Project " + name + " doesn't exist");
    }

    // The password is cleared on the clone, not on the Optional's object, so the project held by
    // ProjectService keeps its password.
    Project copy = project.get().clone();
    copy.setPassword(null);

    return copy;
  }

  /**
   * Remove a project by its name
   *
   * @param name
   * @param res
   * @return
   */
  public String remove(String name, Response res) {
    // The existence check comes first so that an unknown name yields NotFoundException instead of
    // a service IOException.
    Optional<Project> project = ProjectService.get(name);
    if (!project.isPresent()) {
      throw new NotFoundException("Project " + name + " doesn't exist");
    }

    try {
      projectService.remove(name);
      res.status(204);
    } catch (IOException e) {
      LOGGER.warn("Can't delete project " + name, e);
      throw new RuntimeException(e.getMessage(), e);
    }

    return "{}";
  }

  /**
   * List all projects (and clean passwords if any)
   *
   * @param req
   * @return
   */
  public List<Project> list(Request req) {
    Token t = req.attribute(AuthenticationController.USER);
    // Only projects that ProjectService returns for the token's user name are listed.
    List<Project> projects = projectService.getAll(t.getUserName());
    List<Project> projectModels = new ArrayList<>();
    projects.forEach(project -> {
      Project temp = project.clone();
      // Don't return password for a security reason
      temp.setPassword(null);
      projectModels.add(temp);
    });

    return projectModels;
  }

  /**
   * Validate a project by checking whether his values are valid or not.
   *
   * @param project
   */
  private static void validate(Project project) {
    // isBlank also rejects whitespace-only names and JDBC strings.
    if (StringUtils.isBlank(project.getName())) {
      throw new IllegalArgumentException("Project name is invalid");
    }

    if (StringUtils.isBlank(project.getJdbc())) {
      throw new IllegalArgumentException("JDBC connection string is invalid");
    }
  }
}
