/*
 * Gives create, read, update and delete access to any mapped entity through Hibernate. Its queries
 * name the entity by the simple name of the class passed in. Every operation gets a fresh session
 * from the one injected SessionFactory, which is the only state kept between calls. Objects it
 * returns are therefore detached from any session, and changes to them are stored only when they
 * are passed back through updateObject or deleteObject(T).
 */
package app.persistence.dao.impl;

import app.persistence.dao.DAO;
import app.persistence.models.DeleteInstance;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * One DAO for every entity: the class passed in names the entity to query. Like the other DAOs,
 * each call opens, commits and closes its own session.
 */
@Repository
public class GenericDAOImpl<T> implements DAO<T> {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public T createObject(T t) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.save(t);
        session.getTransaction().commit();
        session.close();
        return t;
    }

    @Override
    public T readObjectById(int id, Class<T> objectClass) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // The query names the entity by its simple class name, so Project.class gives "from
        // Project where id = :itemId". uniqueResult returns null when no row matches and throws
        // when more than one row matches.
        T t = (T) session.createQuery("from " + objectClass.getSimpleName() + " where id = :itemId")
                .setLong("itemId", id)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }

    @Override
    public T readObjectByUsername(String username, Class<T> objectClass) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // Matches on an email property, so this works only for entities that have one. For
        // UserEntity.class the query is "from UserEntity where email = :username".
        T t = (T) session.createQuery("from " + objectClass.getSimpleName() + " where email = :username")
                .setString("username", username)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }

    /**
     * The DeleteInstance recorded for this object, or null when there is none.
     */
    public DeleteInstance readObjectByObjectId(int objectId, String className) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // setMaxResults(1) caps the result at one row, so uniqueResult returns a single match
        // instead of throwing when several DeleteInstance rows share this objectId and className.
        DeleteInstance t = (DeleteInstance) session
                .createQuery("from DeleteInstance where objectId = :objectId and className = :className")
                .setLong("objectId", objectId)
                .setString("className", className)
                .setMaxResults(1)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }

    @Override
    public boolean updateObject(T t) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // update reattaches the detached object and writes all of its mapped columns at commit.
        // The method returns true whenever no exception is thrown.
        session.update(t);
        session.getTransaction().commit();
        session.close();
        return true;
    }

    @Override
    public boolean deleteObject(int id, Class<T> objectClass) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // load gives a proxy by id without running a select, and delete then needs the real row.
        // An id that has no row ends in an exception, not in a false result.
        session.delete(session.load(objectClass, id));
        session.getTransaction().commit();
        session.close();
        return true;
    }

    public void deleteObject(T t) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // merge returns a copy of the detached object that is attached to this session, and that
        // copy is what gets deleted.
        session.delete(session.merge(t));
        session.getTransaction().commit();
        session.close();
    }

    @Override
    public Collection<T> getAllObjects(Class<T> objectClass) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        // There is no where clause, so every row of the entity comes back, with no filter on any
        // flag such as removed.
        Collection<T> objects = session.createQuery("from " + objectClass.getSimpleName()).list();
        session.getTransaction().commit();
        session.close();
        return objects;
    }

    @Override
    public boolean isObjectInDatabase(int id, Class<T> objectClass) {
        // Costs a whole session and query. Returns true exactly when readObjectById finds a row
        // with this id.
        return readObjectById(id, objectClass) != null;
    }
}
