/*
 * Keeps each project's named queries both in the Project object and as one JSON file per query in
 * the project's named-query folder. loadQueries fills a project from those files. Create, update,
 * remove and move change the in-memory project first and then the files. getNamedQueryFile builds
 * every file path and rejects names that would leave the folder.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.NamedQueryInputOutput;
import com.zenvatro.entity.model.NamedQuery;
import com.zenvatro.entity.model.Project;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NamedQueryService {

    private static final Logger LOGGER = LogManager.getLogger(NamedQueryService.class);

    /**
     * Creates the folder when it is missing, so a new project loads an empty list. The list built
     * here replaces the project's queries.
     */
    public void loadQueries(Project project) throws IOException {
        final String path = Configuration.getInstance().getNamedQueryFolder(project.getName());
        IO.mkdirIfNotExists(path);

        final List<NamedQuery> queries = new ArrayList<>();
        for (String queryFile : IO.listFiles(path, false)) {
            final String pathToQuery = path + queryFile;
            if (!queryFile.endsWith(".json")) {
                LOGGER.info("load queries: skipping file: not a .json file (" + pathToQuery + ")");
                continue;
            }

            try {
                final String content = IO.readFile(pathToQuery);
                final NamedQuery namedQuery = Json.fromJson(content, NamedQuery.class);
                // A file without a name field takes its file name minus .json, so daily.json gives
                // daily.
                if (namedQuery.getName() == null) {
                    namedQuery.setName(queryFile.substring(0, queryFile.length() - ".json".length()));
                }

                queries.add(namedQuery);
            } catch (Exception e) {
                LOGGER.error("Unable to load named query (" + pathToQuery + ") (" + e.getMessage() + ")");
            }
        }

        project.setNamedQueries(queries);
    }

    public void createNamedQuery(Project project, NamedQuery query) throws IOException {
        createNamedQuery(project, new NamedQueryInputOutput(query));
    }

    /**
     * The query joins the project before its file is written, so a write failure or an invalid
     * name leaves it only in memory.
     */
    public void createNamedQuery(Project project, NamedQueryInputOutput query) throws IOException {
        final NamedQuery namedQuery = new NamedQuery(query.getProject(), query.getName(), query.getQuery());
        project.addNamedQuery(namedQuery);

        final String path = getNamedQueryFile(namedQuery);
        IO.write(path, Json.toJson(namedQuery));
    }

    public void updateNamedQuery(Project project, String previousName, NamedQuery queryModel) throws IOException {
        NamedQuery query = project.getNamedQuery(previousName);

        // The statement comparison is exact, but the name comparison ignores case, so renaming
        // Daily to daily changes no file.
        boolean statementHasChanged = !query.getQuery().equals(queryModel.getQuery());
        boolean nameHasChanged = !previousName.equalsIgnoreCase(queryModel.getName());

        // A rename deletes the old entry and file and writes a new one under the new name. If the
        // statement also changed, the block below writes that file again.
        if (nameHasChanged) {
            query.setName(queryModel.getName());
            // remove + add to force old file deletion
            removeNamedQuery(project, previousName);
            createNamedQuery(project, queryModel);
        }

        if (statementHasChanged) {
            query.setQuery(queryModel.getQuery());
            // create to force new file update
            createNamedQuery(project, queryModel);
        }
    }

    public void removeNamedQuery(Project project, String name) throws IOException {
        project.removeNamedQuery(name);
        IO.delete(getNamedQueryFile(project.getName(), name));
    }

    /**
     * Writes each query into the new project's folder under the new project's name. The first
     * failing write is logged and rethrown, which stops the loop.
     */
    public void moveQueries(Project oldProject, Project newProject) throws IOException {
        final Collection<NamedQuery> oldQueries = oldProject.getNamedQueries();
        for (NamedQuery query : oldQueries) {
            final NamedQuery tmp = new NamedQuery(newProject.getName(), query.getName(), query.getQuery(), query.getVersion());
            try {
                createNamedQuery(newProject, tmp);
            } catch (IOException e) {
                LOGGER.error("Unable to move query (" + query.getName() + ") from project (" + oldProject.getName() + ") to project (" + newProject.getName() + ")");
                // The old project is then kept, with the query that could not be moved.
                throw e;
            }
        }
    }

    /**
     * Builds folder + name + .json and checks that the normalized absolute path lies strictly
     * inside the folder. A name such as ../x is rejected with IllegalArgumentException before any
     * file is touched.
     */
    public String getNamedQueryFile(String project, String name) {
        final String folder = Configuration.getInstance().getNamedQueryFolder(project);
        final String file = folder + name + ".json";
        final Path base = Paths.get(folder).toAbsolutePath().normalize();
        final Path target = Paths.get(file).toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException("Invalid named query name: " + name);
        }
        return file;
    }

    public String getNamedQueryFile(NamedQuery query) {
        return getNamedQueryFile(query.getProject(), query.getName());
    }

}
