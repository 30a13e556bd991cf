/*
 * Contract for route groups: register installs a controller's Spark routes, and the default
 * helpers share the project lookup and the reading of the authenticated user from the request's
 * user attribute.
 */
package com.zenvatro.controller;

import com.zenvatro.entity.error.NotFoundException;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.Token;
import com.zenvatro.entity.model.User;
import com.zenvatro.service.ProjectService;
import com.zenvatro.service.UserService;

import java.util.Optional;

import spark.Request;

/**
 * The class defining the Controller.
 */
public interface Controller {

	void register();
	
	/**
	 * Returns the given project if it exists. Otherwise an
	 * exception is thrown.
	 */
	default Project checkProject(ProjectService projectService, String project) {
		// The lookup goes through the static ProjectService.get; an absent project becomes a
		// NotFoundException.
		Optional<Project> optionalProject = ProjectService.get(project);

		if (!optionalProject.isPresent()) {
			throw new NotFoundException("Project " + project + " doesn't exist");
		}
		return optionalProject.get();
	}
	
	default User currentUser(Request request){
	    Token token = request.attribute(AuthenticationController.USER);
	    return UserService.getUser(token);
	}
	
	default String getUser(Request req) {
		// Expects the user attribute to hold a Token, since the name is read from it directly.
		return ((Token) req.attribute(AuthenticationController.USER)).getUserName();
	}
}
