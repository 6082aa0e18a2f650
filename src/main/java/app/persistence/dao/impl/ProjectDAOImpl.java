package app.persistence.dao.impl;

import app.persistence.models.Project;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectDAOImpl {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Same pattern as the dialog DAO: every call gets its own session and transaction, committed
     * and closed before returning.
     */
    public Project createObject(Project t) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.save(t);
        session.getTransaction().commit();
        session.close();
        return t;
    }

    public Project readObjectById(int id) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        Project t = (Project) session.createQuery("from Project where id = :itemId")
                .setLong("itemId", id)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }

    public boolean updateObject(Project project) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.update(project);
        session.getTransaction().commit();
        session.close();
        return true;
    }
}
