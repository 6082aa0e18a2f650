package app;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.persistence.models.UserProjectAssociation;
import app.service.UserService;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The whole app against MariaDB (database voice_recording_test) with GreenMail catching the mail
 * on port 3026, beside a mail server the app may use on 3025. Every test makes its own users, so
 * the data of earlier runs does not matter.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/voice_recording_test?createDatabaseIfNotExist=true",
        "spring.mail.port=3026"})
@AutoConfigureMockMvc
public abstract class ControllerTest {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3026, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected UserService userService;

    @Autowired
    protected UserDAOImpl userDAO;

    protected static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    /** A stored user with the password "secret"; returns the email. */
    protected String newUser() {
        UserEntity user = new UserEntity();
        user.setEmail(newEmail());
        user.setName("User " + user.getEmail().substring(0, 8));
        user.setPassword("secret");
        userService.createUser(user);
        return user.getEmail();
    }

    /** The request as sent by this logged-in user from a page of the app. */
    protected static MockHttpServletRequestBuilder as(String email, MockHttpServletRequestBuilder request) {
        return request.with(user(email)).with(csrf());
    }

    /** Creates a project through /createProject and returns it as stored. */
    protected Project newProject(String email, String name) throws Exception {
        mvc.perform(as(email, post("/createProject").param("name", name)));
        List<UserProjectAssociation> projects = userDAO.readObjectByEmail(email).getProjects();
        return projects.get(projects.size() - 1).getProject();
    }
}
