/*
 * Hibernate-backed create, read, update, delete and listing for Recording entities, registered as
 * a Spring service with an injected SessionFactory, plus a lookup by url. Each method opens a
 * fresh session, wraps its work in one transaction, commits and closes before returning, so
 * callers get entities no longer bound to a session. isObjectInDatabase is built on
 * readObjectById.
 */
package app.persistence.dao.impl;

import app.persistence.models.Recording;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecordingDAOImpl {

  @Autowired private SessionFactory sessionFactory;

  public Recording createObject(Recording t) {
    Session session = sessionFactory.openSession();

    session.beginTransaction();
    session.save(t);
    session.getTransaction().commit();
    session.close();
    return t;
  }

  /**
   * Returns the recording whose url matches exactly, or null when none does; if several rows share
   * the url, uniqueResult throws instead of picking one.
   */
  public Recording getByURL(String url) {
    Session session = sessionFactory.openSession();
    session.beginTransaction();
    Recording t =
        (Recording)
            session.createQuery("from Recording where url = :url").setString("url", url).uniqueResult();
    session.getTransaction().commit();
    session.close();
    return t;
  }

  public Recording readObjectById(int id) {
    Session session = sessionFactory.openSession();
    session.beginTransaction();
    // The int id is bound as a long; a missing row gives null rather than an exception.
    Recording t =
        (Recording)
            session
                .createQuery("from Recording where id = :itemId order by id")
                .setLong("itemId", id)
                .uniqueResult();
    session.getTransaction().commit();
    session.close();
    return t;
  }

  /**
   * update attaches the given instance to the new session and its state is written at commit; it
   * returns true when no exception is thrown.
   */
  public boolean updateObject(Recording recording) {
    Session session = sessionFactory.openSession();
    session.beginTransaction();
    session.update(recording);
    session.getTransaction().commit();
    session.close();
    return true;
  }

  public boolean deleteObject(int id) {
    Session session = sessionFactory.openSession();
    session.beginTransaction();
    // load may return an uninitialised proxy, so a nonexistent id is only noticed when delete
    // works on it.
    Recording recording = session.load(Recording.class, id);
    session.delete(recording);
    session.getTransaction().commit();
    session.close();
    return true;
  }

  /**
   * Costs a full read of the recording just to test for null.
   */
  public boolean isObjectInDatabase(int id) {
    if (readObjectById(id) == null) {
      return false;
    }
    return true;
  }

  public List<Recording> getAllObjects() {
    Session session = sessionFactory.openSession();
    session.beginTransaction();
    // Lists every Recording row with no filter applied.
    List objects = session.createQuery("from " + Recording.class.getSimpleName()).list();
    session.getTransaction().commit();
    session.close();
    return objects;
  }
}
