package com.zenvatro.controller;

import com.zenvatro.entity.json.NamedQueryInputOutput;
import com.zenvatro.entity.json.input.UpdateNamedQueryInput;
import com.zenvatro.entity.model.NamedQuery;
import com.zenvatro.entity.model.Project;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.NamedQueryService;
import com.zenvatro.service.ProjectService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import spark.Response;
import spark.Spark;

/**
 * Named query management.
 * Handle HTTP requests linked to named query part of advanced query.
 */
public class NamedQueryController implements Controller {

  private final NamedQueryService namedQueryService = new NamedQueryService();
  private final ProjectService projectService = new ProjectService();

  @Override
  public void register() {
    Spark.post("/namedquery", (req, res) ->
        createNamedQuery(Json.fromJson(req.body(), NamedQueryInputOutput.class), res), Json::toJson);
    Spark.get("/namedquery/:project", (req, res) ->
        getQueries(req.params("project")), Json::toJson);
    Spark.put("/namedquery", (req, res) ->
        updateNamedQuery(Json.fromJson(req.body(), UpdateNamedQueryInput.class)), Json::toJson);
    Spark.delete("/namedquery/:project/:name", (req, res) ->
        removeNamedQuery(req.params("project"), req.params("name"), res));
  }

  /**
   * Create Named Query.
   * @param queryInput Named Query to create
   * @param response Spark to populate with response code
   * @return JSON string for HTTP output
   * @throws IOException if can't read project in DB
   */
  public NamedQueryInputOutput createNamedQuery(NamedQueryInputOutput queryInput,
                                                Response response)
      throws IOException {
    Project project = checkProject(projectService, queryInput.getProject());
    validate(queryInput);
    validateNewName(project, queryInput.getName());

    namedQueryService.createNamedQuery(project, queryInput);
    response.status(201);
    return queryInput;
  }


  /**
   * Get Named queries for a given project.
   * @param projectName Project name to get the Named query from
   * @return all Named queries
   */
  public List<NamedQueryInputOutput> getQueries(String projectName) {
    Project project = checkProject(projectService, projectName);

    return project.getNamedQueries().stream()
        .map(NamedQueryInputOutput::new)
        .collect(Collectors.toList());
  }

  /**
   * Update a query by Id and provide the new content.
   * @param queryInput the value to update the query with
   * @return Updated content of the query
   * @throws IOException Impossible to read/write Project
   */
  public NamedQueryInputOutput updateNamedQuery(UpdateNamedQueryInput queryInput)
      throws IOException {
    Project project = checkProject(projectService, queryInput.getProject());

    validate(queryInput);
    validateName(project, queryInput.getPreviousName(), queryInput.getName());

    if (StringUtils.isEmpty(queryInput.getPreviousName())) {
      throw new IllegalArgumentException("Previous name can't be empty");
    }

    NamedQuery query = new NamedQuery(queryInput);
    namedQueryService.updateNamedQuery(project, queryInput.getPreviousName(), query);

    return new NamedQueryInputOutput(query);
  }

  /**
   * Remove a Named query by name.
   * @param name Query name to remove
   * @param response Http response to mutate with 204
   * @return empty json
   * @throws IOException when can't read project
   */
  public String removeNamedQuery(String projectName, String name, Response response)
      throws IOException {
    Project project = checkProject(projectService, projectName);

    if (StringUtils.isEmpty(name)) {
      throw new IllegalArgumentException("Name can't be empty");
    }

    namedQueryService.removeNamedQuery(project, name);

    response.status(204);
    return "{}";
  }

  private void validate(NamedQueryInputOutput queryInput) throws IOException {
    if (StringUtils.isEmpty(queryInput.getName())) {
      throw new IllegalArgumentException("Name can't be empty");
    }

    if (StringUtils.isEmpty(queryInput.getQuery())) {
      throw new IllegalArgumentException("Query can't be empty");
    }
  }

  private void validateNewName(Project project, String name) throws IOException {
    validateName(project, null, name);
  }

  private void validateName(Project project, String previous, String name) throws IOException {
    if (previous != null && previous.equalsIgnoreCase(name)) {
      return;
    }

    // Enforce name uniqueness
    if (project.getNamedQueries().stream()
        .anyMatch(namedQuery -> namedQuery.getName().equalsIgnoreCase(name))
        ) {
      throw new IllegalArgumentException("A query with the same name already exists");
    }
  }
}
