/*
 * Registers a new account from the sign-up form and signs the new user in at once. doRegister
 * refuses an email that is already stored, then creates the user through UserService. It then
 * calls authenticateUserAndInitializeSessionByUsername, which builds an authenticated token from
 * the loaded user details and places it in the security context.
 */
package app.controllers;

import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.UserEntity;
import app.service.MyUserDetailsService;
import app.service.UserService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class RegisterController {

    @Autowired
    ApplicationContext applicationContext;
    @Autowired UserService userService;
    @Autowired UserDAOImpl userDAO;
    @Autowired protected AuthenticationManager authManager;
    @Autowired
    MyUserDetailsService userDetailsService;

    @RequestMapping(value = "/sign_up", method = RequestMethod.POST)
    public String doRegister(UserEntity userEntity, HttpServletRequest request) {
        UserEntity userEntity1 = userDAO.readObjectByEmail(userEntity.getEmail());

        // An existing email redirects back to the sign-up anchor with an error flag. A failed
        // create or a failed sign-in renders /main instead.
        if (userEntity1 == null) {
            boolean success = userService.createUser(userEntity);
            if (success) {
                userDetailsService.loadUserByUsername(userEntity.getEmail());
                boolean result = authenticateUserAndInitializeSessionByUsername(userEntity.getEmail(), userDetailsService, request);
                if (result) {
                    return "redirect:/home";
                } else {
                    return "/main";
                }
            } else {
                return "/main";
            }
        } else {
            return "redirect:/main#sign_up?error=true";
        }
    }

    /**
     * Returns false, after printing the exception message, if loading the user or building the
     * token throws. No password is checked here.
     */
    public boolean authenticateUserAndInitializeSessionByUsername(String username, UserDetailsService userDetailsService, HttpServletRequest request) {

        boolean result = true;
        try {
            // getSession() creates an HTTP session when none exists yet.
            request.getSession();
            UserDetails user = userDetailsService.loadUserByUsername(username);
            // The three-argument constructor marks the token as authenticated. Its credentials are
            // null, and its authorities come from the loaded user details.
            Authentication auth = new UsernamePasswordAuthenticationToken(user,null,user.getAuthorities());
            SecurityContextHolder.getContext().setAuthentication(auth);
        }catch(Exception e) {
            System.out.println(e.getMessage());
            result = false;
        }
        return result;
    }



}
