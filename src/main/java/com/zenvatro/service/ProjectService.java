/*
 * Holds the loaded projects in a static map keyed by project name, shared by all instances. Each
 * project is mirrored to a .connection.json file in its own folder under the configured project
 * folder. loadProjects rebuilds the map from disk and loads each project's named queries, while
 * create, update and remove change the file and the map together. getProjectRoot checks every
 * project name before it is used as a path.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.model.Project;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectService {

    private static final String PROJECT_FILE = ".connection.json";

    private static final Logger LOGGER = LogManager.getLogger(ProjectService.class);

    /**
     * Static, so every ProjectService instance and the static lookups see the same projects.
     * ConcurrentHashMap allows calls from several threads.
     */
    private static final Map<String, Project> projects = new ConcurrentHashMap<>();

    private static final NamedQueryService namedQueryService = new NamedQueryService();

    public static Optional<Project> get(String name) {
        return Optional.ofNullable(projects.get(name));
    }

    public void create(Project project) throws IOException {
        // The file is written before the project is registered, so a failed write leaves the map
        // unchanged.
        final String path = getProjectRoot(project) + "/" + PROJECT_FILE;
        IO.write(path, Json.toJson(project));

        projects.put(project.getName(), project);
    }

    public Project remove(String name) throws IOException {
        IO.deleteDirectory(getProjectRoot(name));
        return projects.remove(name);
    }

    /**
     * Writes the new project file first. If the name differs other than by case, the queries are
     * copied into the new folder, and the old folder and map entry are removed.
     */
    public void update(Project old, Project current) throws IOException {
        create(current);
        // Moved queries replace these, so they name the renamed project.
        current.setNamedQueries(old.getNamedQueries());
        if (!old.getName().equalsIgnoreCase(current.getName())) {
            namedQueryService.moveQueries(old, current);
            remove(old.getName());
        }
    }

    /**
     * Keeps only the projects visible to the user, sorted in the natural order of Project.
     */
    public List<Project> getAll(String user) {
        final List<Project> list = projects.values()
                .stream()
                .filter(p -> p.isVisibleBy(user))
                .collect(Collectors.toList());

        Collections.sort(list);
        return list;
    }

    public static List<Project> getAll() {
        final List<Project> list = new ArrayList<>(projects.values());
        Collections.sort(list);
        return list;
    }

    public boolean exists(String projectName) {
        return projects.containsKey(projectName);
    }

    public static Optional<Project> loadProject(String name) throws IOException {
        final String path = getProjectRoot(name) + "/" + PROJECT_FILE;
        final String content = IO.readFile(path);
        Project loadedProject = null;

        try {
            loadedProject = Json.fromJson(content, Project.class);
        } catch (Exception e) {
            LOGGER.error("Unable to load project: (" + path + ")");
        }
        if (loadedProject != null) {
            // The folder name overrides any name stored in the file, so the map key and the
            // project name agree.
            loadedProject.setName(name);
            return Optional.of(loadedProject);
        }

        return Optional.ofNullable(loadedProject);
    }

    public static void loadProjects() {
        // The map is emptied first, so projects whose folder disappeared are dropped. An
        // IOException from any project ends the loop, and later folders stay unloaded.
        projects.clear();

        try {
            final String root = Configuration.getInstance().getProjectFolder();

            final List<String> codes = IO.listFiles(root, true);
            for (String code : codes) {
                Optional<Project> project = loadProject(code);

                if (project.isPresent()) {
                    namedQueryService.loadQueries(project.get());
                    projects.put(code, project.get());

                    LOGGER.info("Loading project " + code);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Unable to load projects", e);
        }
    }

    private String getProjectRoot(Project project) {
        return getProjectRoot(project.getName());
    }

    /**
     * Applies the same containment check as for named-query files. The normalized path must lie
     * strictly inside the project folder, so a name like ../x, or one that resolves to the folder
     * itself, is rejected.
     */
    private static String getProjectRoot(String name) {
        final String folder = Configuration.getInstance().getProjectFolder();
        final String root = folder + name;
        final Path base = Paths.get(folder).toAbsolutePath().normalize();
        final Path target = Paths.get(root).toAbsolutePath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException("Invalid project name: " + name);
        }
        return root;
    }

}
