/*
 * Checks submitted credentials by looking the user up by email and matching the submitted raw
 * password against the stored encoded one with the configured PasswordEncoder. An unknown email
 * and a wrong password both give false, so callers cannot tell which check failed.
 */
package app.service;

import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.UserEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class LoginService {
    @Autowired
    ApplicationContext applicationContext;

    @Autowired
    UserDAOImpl userDAO;

    @Autowired
    PasswordEncoder passwordEncoder;

    public boolean tryLogin(UserEntity userEntity){
        UserEntity existingUser =userDAO.readObjectByEmail(userEntity.getEmail());
        if(existingUser!=null){
            if(passwordEncoder.matches(userEntity.getPassword(), existingUser.getPassword())){
                return true;
            }
        }
        return false;
    }
}
