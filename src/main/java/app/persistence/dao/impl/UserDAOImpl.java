package app.persistence.dao.impl;

import app.persistence.models.UserEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * User reads and writes, through the generic DAO: each call has its own session.
 */
@Component
public class UserDAOImpl {

    @Autowired
    private GenericDAOImpl<UserEntity> genericDAO;

    public UserEntity createObject(UserEntity t) {
        return genericDAO.createObject(t);
    }

    /**
     * The user with this email, or null when there is none.
     */
    public UserEntity readObjectByEmail(String email) {
        return genericDAO.readObjectByUsername(email, UserEntity.class);
    }

    public boolean updateObject(UserEntity user) {
        return genericDAO.updateObject(user);
    }
}
