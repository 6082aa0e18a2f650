/*
 * Counts the dialog lines spoken by one character, either all of them or only those marked
 * recorded, each with its own Hibernate query in a short-lived session. Both methods open a
 * session, run a count inside a transaction, commit, and let try-with-resources close the session.
 */
package app.service;

import app.persistence.dao.DAO;
import app.persistence.dao.impl.DialogDAOImpl;
import app.persistence.dao.impl.ProjectDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Line;
import app.persistence.models.UserProjectAssociation;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "actorService")
public class ActorService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    ProjectDAOImpl projectDAO;

    @Autowired
    DAO<UserProjectAssociation> projectAssociationDAO;

    @Autowired
    DAO<app.persistence.models.Character> actorDAO;

    @Autowired
    DialogDAOImpl dialogDAO;

    @Autowired
    DAO<Line> lineDAO;

    @Autowired
    UserDAOImpl userDAO;



    /**
     * Returns the number of Line rows joined to the character with the given id; an unknown id
     * yields 0 because count(*) over no rows is zero. The id is bound as a string through
     * setString.
     */
    public int getActorsLinesCount(int actorId) {
        try (org.hibernate.Session s = sessionFactory.openSession()) {
            s.beginTransaction();
            org.hibernate.Query query = s.createQuery("Select count(*) from Line as line JOIN line.character actor WHERE actor.id = :actor_id");

            query.setString("actor_id", Integer.toString(actorId));
            // Hibernate returns count(*) as a Long, so the result is unboxed to long and then
            // narrowed to int.
            long count = (long) query.uniqueResult();
            s.getTransaction().commit();

            return (int) count;
        }
    }

    /**
     * Same query as getActorsLinesCount with the extra filter line.isRecorded = 1, so it counts
     * only lines flagged as recorded.
     */
    public int getActorsFinishedLinesCount(int actorId) {
        try (org.hibernate.Session s = sessionFactory.openSession()) {
            s.beginTransaction();
            org.hibernate.Query query = s.createQuery("Select count(*) from Line as line JOIN line.character actor WHERE actor.id = :actor_id and line.isRecorded = 1");

            query.setString("actor_id", Integer.toString(actorId));
            long count = (long) query.uniqueResult();
            s.getTransaction().commit();

            return (int) count;
        }
    }


}
