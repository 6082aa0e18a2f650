/*
 * Handles sign-up with an encoded password, password reset through a random token mailed as a
 * link, invitations to projects, and assigning voice actors to characters. A reset token stays on
 * the user row from requestResetPassword or inviteUser until updatePassword clears it.
 * updatePassword itself takes no token, so a caller has to run checkResetPasswordToken first.
 * Every read and write goes through the DAOs, each in its own session.
 */
package app.service;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Character;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.tools.MailService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Service
public class UserService {

    @Autowired
    UserDAOImpl userDAO;

    @Autowired
    GenericDAOImpl<Character> actorDAO;

    @Autowired
    ProjectService projectService;

    @Autowired
    MailService mailService;

    @Autowired
    PasswordEncoder passwordEncoder;

    public boolean createUser(UserEntity userEntity) {
        // An email that is already taken returns false before anything is encoded or saved.
        if (userDAO.readObjectByEmail(userEntity.getEmail()) != null) {
            return false;
        }
        // Replaces the raw password on the passed object with its encoded form before the object
        // is saved.
        userEntity.setPassword(passwordEncoder.encode(userEntity.getPassword()));
        userDAO.createObject(userEntity);
        return true;
    }

    public void requestResetPassword(String email) {
        UserEntity user = userDAO.readObjectByEmail(email);
        // An unknown email does nothing and sends no mail.
        if (user != null) {
            // A new random UUID replaces any earlier token, so only the latest mailed link passes
            // checkResetPasswordToken.
            user.setResetToken(UUID.randomUUID().toString());
            userDAO.updateObject(user);
            mailService.sendMail(email, "Reset your password", "Choose a new password here: " + resetPasswordLink(user));
        }
    }

    public boolean checkResetPasswordToken(String email, String token) {
        UserEntity user = userDAO.readObjectByEmail(email);
        // Fails for an unknown user, when no token is pending, or on a mismatch. A null token
        // argument never matches, because equals(null) is false.
        return user != null && user.getResetToken() != null && user.getResetToken().equals(token);
    }

    public void updatePassword(String email, String password) {
        UserEntity user = userDAO.readObjectByEmail(email);
        // Expects the email to exist. For an unknown one, user is null and this line throws
        // NullPointerException.
        user.setPassword(passwordEncoder.encode(password));
        // Clearing the token makes the mailed link fail every later check.
        user.setResetToken(null);
        userDAO.updateObject(user);
    }

    /**
     * Joins the user with this email to the project as a voice actor and mails them; an unknown
     * email first gets an account without a usable password, to be chosen through the reset link.
     */
    public boolean inviteUser(String inviterEmail, String email, int projectId) {
        // The inviter must already be allowed on the project. A null or empty email stops before
        // any lookup.
        if (email == null || email.isEmpty() || !projectService.isUserAllowed(inviterEmail, projectId)) {
            return false;
        }
        Project project = projectService.getProject(projectId);
        UserEntity user = userDAO.readObjectByEmail(email);
        String link;
        if (user == null) {
            user = new UserEntity();
            user.setEmail(email);
            // The empty password is stored as it is, not encoded. The reset token lets the invitee
            // choose a real one through the mailed link.
            user.setPassword("");
            user.setResetToken(UUID.randomUUID().toString());
            userDAO.createObject(user);
            link = resetPasswordLink(user);
        } else if (projectService.isUserAllowed(email, projectId)) {
            return false;
        } else {
            // A known user gets a link to the project page instead, for example /project?id=7 for
            // project 7.
            link = ServletUriComponentsBuilder.fromCurrentContextPath().path("/project")
                    .queryParam("id", projectId).toUriString();
        }
        // The user is joined to the project before the mail is sent.
        projectService.connectUserToProject(user, project);
        mailService.sendMail(email, "Invitation to " + project.getName(),
                inviterEmail + " invited you to the project " + project.getName() + ": " + link);
        return true;
    }

    /**
     * The character is updated only when the email names a known user and the character's project
     * id equals projectId. Otherwise nothing happens.
     */
    public void assignActor(String usr, String userEmail, int projectId, int actorId) {
        UserEntity user = userDAO.readObjectByEmail(userEmail);
        Character character = actorDAO.readObjectById(actorId, Character.class);
        if (user != null && character.getProject().getId() == projectId) {
            character.setVoiceActor(user);
            actorDAO.updateObject(character);
        }
    }

    public void removeActor(String usr, int projectId, int actorId) {
        Character character = actorDAO.readObjectById(actorId, Character.class);
        if (character.getProject().getId() == projectId) {
            // Clears the voice actor under the same project check as assignActor.
            character.setVoiceActor(null);
            actorDAO.updateObject(character);
        }
    }

    /**
     * Builds an absolute URL from the context path of the current request, so it works only while
     * a web request is being handled. The email and token are added as query parameters, with the
     * token last.
     */
    private String resetPasswordLink(UserEntity user) {
        return ServletUriComponentsBuilder.fromCurrentContextPath().path("/resetPassword")
                .queryParam("userEmail", user.getEmail()).queryParam("token", user.getResetToken())
                .toUriString();
    }
}
