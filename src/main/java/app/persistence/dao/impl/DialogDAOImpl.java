/*
 * Hibernate-backed create, read, update, delete and listing for Dialog entities, registered as a
 * Spring component with an injected SessionFactory. Each method opens its own session, runs one
 * transaction, commits and closes, so the Dialogs it returns are no longer attached to any
 * session. isObjectInDatabase answers by calling readObjectById.
 */
package app.persistence.dao.impl;

import app.persistence.models.Dialog;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DialogDAOImpl{

    @Autowired
    private SessionFactory sessionFactory;

    public Dialog createObject(Dialog t) {
        Session session = sessionFactory.openSession();

        session.beginTransaction();
        session.save(t);
        session.getTransaction().commit();
        session.close();
        return t;
    }

    public Dialog readObjectById(int id) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // uniqueResult yields null when no row has this id, which is what isObjectInDatabase tests
        // for.
        Dialog t = (Dialog) session.createQuery("from Dialog where id = :itemId order by id")
                .setLong("itemId", id)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }


    public boolean updateObject(Dialog dialog) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.update(dialog);
        session.getTransaction().commit();
        session.close();
        // Returns true whenever it gets here; a failed update surfaces as an exception thrown from
        // update or commit.
        return true;
    }

    public boolean deleteObject(int id) {
        // try-with-resources closes the session even when load, delete or commit throws.
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            // Hibernate's load can hand back a proxy without querying, so an id with no row only
            // fails once delete needs the entity.
            Dialog dialog = session.load(Dialog.class, id);
            session.delete(dialog);
            session.getTransaction().commit();
        }
        return true;
    }

    public boolean isObjectInDatabase(int id) {
        if (readObjectById(id) == null) {
            return false;
        }
        return true;
    }

    public List<Dialog> getAllObjects() {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // The query has no filter, so rows whose removed flag is set are listed too; Hibernate's
        // untyped List is returned as List<Dialog>.
        List objects = session
                .createQuery("from " + Dialog.class.getSimpleName()).list();
        session.getTransaction().commit();
        session.close();
        return objects;
    }
}
