/*
 * Runs the account flows end to end through MockMvc: sign-up, login and logout, the public pages,
 * and password reset through the mail the local mail server captures. mvc, userDAO, greenMail,
 * newEmail and newUser come from ControllerTest. Users made by newUser log in with the password
 * secret, and every test works on fresh emails. The exact mail counts need the mail server to
 * start each test with no messages.
 */
package app;

import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import app.persistence.models.UserEntity;
import app.service.LoginService;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

class AccountTest extends ControllerTest {

    @Autowired
    LoginService loginService;

    @Test
    void signUpLandsOnHomeLoggedIn() throws Exception {
        String email = newEmail();
        // Keeps the session of the sign-up request so the next request runs as the new user. The
        // redirect to /home shows the account was created.
        MockHttpSession session = (MockHttpSession) mvc.perform(post("/sign_up").with(csrf())
                        .param("email", email).param("name", "Ann").param("password", "pw"))
                .andExpect(redirectedUrl("/home"))
                .andReturn().getRequest().getSession();

        // The model of the home page must hold the new account.
        mvc.perform(get("/home").session(session))
                .andExpect(view().name("home"))
                .andExpect(model().attribute("user", hasProperty("email", is(email))));
        // A separate form login with the chosen password shows the stored password works, not only
        // the session.
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("pw")).andExpect(authenticated());
    }

    @Test
    void takenEmailStoresNothing() throws Exception {
        String email = newUser();
        // Read before the second sign-up so the test can show the existing row keeps its name.
        String name = userDAO.readObjectByEmail(email).getName();

        mvc.perform(post("/sign_up").with(csrf()).param("email", email).param("name", "Other").param("password", "pw"))
                .andExpect(redirectedUrl("/main#sign_up?error=true"));
        assertEquals(name, userDAO.readObjectByEmail(email).getName());
        // The existing user's password is secret, not pw, so this failed login shows the rejected
        // sign-up left the password alone.
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("pw")).andExpect(unauthenticated());
    }

    @Test
    void logInRightAndWrongThenLogOut() throws Exception {
        String email = newUser();

        // A wrong password redirects to /main?error without logging in.
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("wrong"))
                .andExpect(unauthenticated()).andExpect(redirectedUrl("/main?error"));
        MockHttpSession session = (MockHttpSession) mvc.perform(formLogin("/login").userParameter("email").user(email).password("secret"))
                .andExpect(authenticated().withUsername(email)).andExpect(redirectedUrl("/home"))
                .andReturn().getRequest().getSession();

        UserEntity attempt = new UserEntity();
        attempt.setEmail(email);
        attempt.setPassword("secret");
        // tryLogin accepts the same raw credentials that the form login accepted.
        assertTrue(loginService.tryLogin(attempt));

        // Logout redirects to /main#login. The old session is then reused to show it no longer
        // opens /home.
        mvc.perform(get("/logout").session(session)).andExpect(redirectedUrl("/main#login"));
        mvc.perform(get("/home").session(session)).andExpect(redirectedUrl("http://localhost/main"));
    }

    @Test
    void anonymousVisitorSeesMain() throws Exception {
        // Each of these pages renders for a request without a login.
        mvc.perform(get("/")).andExpect(view().name("main"));
        mvc.perform(get("/main")).andExpect(view().name("main"));
        mvc.perform(get("/errors/notFound")).andExpect(view().name("errors/notFound"));
    }

    @Test
    void resetPasswordThroughTheMailedLink() throws Exception {
        String email = newUser();

        // The redirect is the same whether or not the email exists, which the next test also
        // checks.
        mvc.perform(get("/requestResetPassword").param("userEmail", email)).andExpect(redirectedUrl("main"));
        // Exactly one mail must arrive.
        assertEquals(1, greenMail.getReceivedMessages().length);
        String body = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
        // The link runs from the first occurrence of the local base URL to the end of the body,
        // trimmed of surrounding whitespace.
        String link = body.substring(body.indexOf("http://localhost/")).trim();
        // The six characters of "token=" are skipped. This works because resetPasswordLink adds
        // the token as the last query parameter.
        String token = link.substring(link.indexOf("token=") + 6);

        // Opening the link shows main with the update modal open and the token in the model.
        mvc.perform(get(link)).andExpect(view().name("main"))
                .andExpect(model().attribute("showUpdateModal", true))
                .andExpect(model().attribute("token", token));
        // On success the redirect is main#login, and the new password then logs in.
        mvc.perform(post("/updatePassword").with(csrf()).param("userEmail", email).param("token", token).param("password", "new"))
                .andExpect(redirectedUrl("main#login"));
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("new")).andExpect(authenticated());

        // the token is used up: it neither opens the form nor changes the password again
        mvc.perform(get(link)).andExpect(redirectedUrl("/main"));
        // With the token cleared, the update is refused with a redirect to main, and the next
        // login shows the password is still new.
        mvc.perform(post("/updatePassword").with(csrf()).param("userEmail", email).param("token", token).param("password", "again"))
                .andExpect(redirectedUrl("main"));
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("new")).andExpect(authenticated());
    }

    @Test
    void wrongTokenOrUnknownEmailChangesNothing() throws Exception {
        String email = newUser();
        // An unknown email sends no mail but gives the same redirect.
        mvc.perform(get("/requestResetPassword").param("userEmail", newEmail())).andExpect(redirectedUrl("main"));
        assertEquals(0, greenMail.getReceivedMessages().length);

        // Sets a real pending token, so the wrong-token requests that follow fail on a mismatch,
        // not on a missing token.
        mvc.perform(get("/requestResetPassword").param("userEmail", email));
        mvc.perform(get("/resetPassword").param("userEmail", email).param("token", "wrong")).andExpect(redirectedUrl("/main"));
        mvc.perform(post("/updatePassword").with(csrf()).param("userEmail", email).param("token", "wrong").param("password", "new"))
                .andExpect(redirectedUrl("main"));
        // The pending token survives the failed attempts, and the old password still logs in.
        assertTrue(userDAO.readObjectByEmail(email).getResetToken() != null);
        mvc.perform(formLogin("/login").userParameter("email").user(email).password("secret")).andExpect(authenticated());
    }
}
