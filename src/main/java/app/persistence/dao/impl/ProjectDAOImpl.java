package app.persistence.dao.impl;

import app.persistence.models.Project;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Project reads and writes, through the generic DAO: each call has its own session.
 */
@Component
public class ProjectDAOImpl {

    @Autowired
    private GenericDAOImpl<Project> genericDAO;

    public Project createObject(Project t) {
        return genericDAO.createObject(t);
    }

    public Project readObjectById(int id) {
        return genericDAO.readObjectById(id, Project.class);
    }

    public boolean updateObject(Project project) {
        return genericDAO.updateObject(project);
    }
}
