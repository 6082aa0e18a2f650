/*
 * Serves the public entry pages and the signed-in dashboard. The root, /main and /home handlers
 * read the current Authentication from the Spring Security context. For a non-anonymous caller
 * they hand off to redirect, which loads the user by the authentication name and fills each of the
 * user's projects with display figures before rendering the home view. The password-reset handlers
 * validate the email and token pair through UserService at each step, so the update step repeats
 * the check made when the reset link is opened. Logout clears the security context and returns to
 * the login anchor.
 */
package app.controllers;

import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Dialog;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.persistence.models.UserProjectAssociation;
import app.service.DialogService;
import app.service.ProjectService;
import app.service.UserService;
import app.tools.MailService;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ocpsoft.prettytime.PrettyTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class MainController {

    @Autowired ApplicationContext applicationContext;
    @Autowired MailService mailService;
    @Autowired UserDAOImpl userDAO;
    @Autowired ProjectService projectService;
    @Autowired UserService userService;

    @Autowired DialogService dialogService;
    /**
     * Turns timestamps into relative text for each project's displayed date.
     */
    @Autowired
    PrettyTime prettyTime;

    /**
     * Anonymous visitors get the landing view, and an authenticated caller gets the dashboard
     * through redirect.
     */
    @RequestMapping("/")
    public String showRoot(Model model) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (!(auth instanceof AnonymousAuthenticationToken)) {
            return redirect(model, auth);
        }

        return "main";
    }

    /**
     * Renders the home view directly instead of sending a redirect. When no stored user matches
     * the authentication name it falls back to the landing view, so such a principal never reaches
     * home.
     */
    private String redirect(Model model, Authentication auth) {
        UserEntity user = userDAO.readObjectByEmail(auth.getName());
        if (user != null) {

            List<UserProjectAssociation> userProjectAssociations = user.getProjects();
            // The associations are unwrapped to their projects, and each Project is then annotated
            // in place through its setters; this same list is what the view receives.
            List<Project> projects = userProjectAssociations.stream().map(UserProjectAssociation::getProject).collect(Collectors.toList());
            for (Project project : projects) {
                // The relative text shown as the changed date is built from the creation
                // timestamp.
                project.setPrettyDateChanged(prettyTime.format(project.getDateCreated()));
                int finishedLinesCount = 0;
                int linesNeededFeedback = 0;
                for (Dialog dialog : project.getDialogs()) {
                    // A dialog counts only when every line is finished: with 5 lines, 5 finished
                    // adds one and 4 finished adds nothing. A dialog with no lines counts whenever
                    // getFinishedLines returns 0.
                    if (dialogService.getFinishedLines(dialog) == dialog.getLines().size()) {
                        finishedLinesCount++;
                    }
                    // Feedback counts are summed over all dialogs of the project, so dialogs
                    // needing 2 and 3 give 5.
                    linesNeededFeedback += dialogService.getLinesNeededFeedback(dialog.getId());
                }

                List<app.persistence.models.Character> allActorsFromDB = projectService.getAllActorsFromDB(project.getId());
                int actorsNotAssignedCount = 0;
                for (app.persistence.models.Character character : allActorsFromDB) {
                    // Null entries in the actor list are skipped rather than counted as
                    // unassigned.
                    if (character != null) {
                        if (character.getVoiceActor() == null) {
                            actorsNotAssignedCount++;
                        }
                    }
                }
                project.setActorsNotAssigned(actorsNotAssignedCount);
                project.setFinishedDialogsCount(finishedLinesCount);
                project.setLinesNeededFeadback(linesNeededFeedback);
            }

            model.addAttribute("user", user);
            model.addAttribute("projects", projects);

            return "home";
        }
        return "main";

    }

    /**
     * This is mapped only when userEmail is present. The reset request is delegated entirely, and
     * the caller is sent to main whatever the outcome.
     */
    @RequestMapping(value = "/requestResetPassword*", params = "userEmail")
    public String resetPassword(@RequestParam("userEmail") String userEmail) {
        userService.requestResetPassword(userEmail);
        return "redirect:main";
    }

    /**
     * Opened from the reset link. A valid pair re-renders main with the email, the token and a
     * flag that opens the update dialog, so the token travels into the next form post. An invalid
     * pair is sent back to main.
     */
    @RequestMapping(value = "/resetPassword*")
    public String checkResetPasswordToken(@RequestParam("userEmail") String userEmail, @RequestParam("token") String token, Model model) {
        if (userService.checkResetPasswordToken(userEmail, token)) {
            model.addAttribute("email", userEmail);
            model.addAttribute("token", token);
            model.addAttribute("showUpdateModal", true);
            return "main";
        } else {
            return "redirect:/main";
        }
    }

    @RequestMapping(value = "/updatePassword*")
    public String updatePassword(@RequestParam("userEmail") String userEmail, @RequestParam("token") String token, @RequestParam("password") String password, Model model) {
        // The token is checked again here, so a direct post to this URL without a valid pair
        // changes nothing.
        if (userService.checkResetPasswordToken(userEmail, token)) {
            userService.updatePassword(userEmail, password);
            return "redirect:main#login";
        } else {
            return "redirect:main";
        }
    }


    @RequestMapping("/sign_up")
    public String signUp() {
        return "sign_up";
    }

    @RequestMapping("/errors/notFound")
    public String notFound() {
        return "errors/notFound";
    }

    @RequestMapping("/errors/accessDenied")
    public String accessDenied() {
        return "errors/accessDenied";
    }

    @RequestMapping("/main")
    public String showMain(Model model) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        if (!(auth instanceof AnonymousAuthenticationToken)) {
            return redirect(model, auth);
        }
        return "main";
    }

    @RequestMapping("/dialogs")
    public String showDialogs(Project project) {
        return "dialogs";
    }

    /**
     * The user is looked up and placed on the model before the anonymous check. For authenticated
     * callers, redirect then sets the same attribute again.
     */
    @RequestMapping("/home")
    public String showHome(Model model) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        UserEntity user = userDAO.readObjectByEmail(auth.getName());
        model.addAttribute("user", user);
        if (!(auth instanceof AnonymousAuthenticationToken)) {
            return redirect(model, auth);
        }

        return "home";
    }

    /**
     * Authentication is cleared only when one is present. SecurityContextLogoutHandler invalidates
     * the HTTP session and clears the security context.
     */
    @RequestMapping("/logout")
    public String logoutPage(HttpServletRequest request, HttpServletResponse response) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null){
            new SecurityContextLogoutHandler().logout(request, response, auth);
        }
        return "redirect:/main#login";
    }
}
