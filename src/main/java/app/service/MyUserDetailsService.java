/*
 * Lets Spring Security find a user by email at login and turn it into a UserDetails. The
 * UserDetails carries the stored password hash to compare against and has no authorities.
 */
package app.service;

import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.UserEntity;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class MyUserDetailsService implements UserDetailsService {

    @Autowired
    UserDAOImpl userDAO;

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        UserEntity user = userDAO.readObjectByEmail(email);
        // Spring Security expects this exception, not a null result, for an unknown email.
        if (user == null) {
            throw new UsernameNotFoundException(email);
        }
        return new User(user.getEmail(), user.getPassword(), Collections.emptyList());
    }
}
