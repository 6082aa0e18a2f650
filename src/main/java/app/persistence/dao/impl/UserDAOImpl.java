package app.persistence.dao.impl;

import app.persistence.models.UserEntity;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDAOImpl {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Same pattern as the dialog DAO: every call gets its own session and transaction, committed
     * and closed before returning.
     */
    public UserEntity createObject(UserEntity t) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.save(t);
        session.getTransaction().commit();
        session.close();
        return t;
    }

    /**
     * The user with this email, or null when there is none.
     */
    public UserEntity readObjectByEmail(String email) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        UserEntity t = (UserEntity) session.createQuery("from UserEntity where email = :email")
                .setString("email", email)
                .uniqueResult();
        session.getTransaction().commit();
        session.close();
        return t;
    }

    public boolean updateObject(UserEntity user) {
        Session session = sessionFactory.openSession();
        session.beginTransaction();
        session.update(user);
        session.getTransaction().commit();
        session.close();
        return true;
    }
}
