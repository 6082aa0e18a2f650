/*
 * Handles project-level actions for the signed-in user: creating and importing projects, streaming
 * recorded audio, renaming and deleting projects and dialogs, inviting users, and adding roles,
 * characters and dialogs. Most handlers that touch an existing project first call
 * ProjectService.isUserAllowed with the name from the Spring Security context and the project id.
 * Only then do they delegate to ProjectService, DialogService or UserService. On refusal they
 * either do nothing and redirect, or render the access-denied view. showProject builds per-dialog
 * display figures before rendering.
 */
package app.controllers;

import app.persistence.dao.DAO;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Dialog;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.persistence.models.UserProjectAssociation;
import app.persistence.models.formModels.RoleForm;
import app.service.DialogService;
import app.service.ProjectService;
import app.service.UserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.ocpsoft.prettytime.PrettyTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

@Controller
public class ProjectController {

    @Autowired
    ProjectService projectService;
    @Autowired
    UserDAOImpl userDAO;
    @Autowired
    DAO<UserProjectAssociation> projectAssociationDAO;

    @Autowired
    DialogService dialogService;
    @Autowired
    UserService userService;
    @Autowired
    PrettyTime prettyTime;

    /**
     * The Project is bound from request parameters, and only its name is used. The creator is
     * identified by the authenticated name.
     */
    @RequestMapping("/createProject")
    public String createProject(Project project) {
        projectService.createProject(SecurityContextHolder.getContext().getAuthentication().getName(), project.getName());
        return "redirect:main";
    }

    /**
     * Audio files are looked up as <id>.wav inside an audio folder resolved against the process
     * working directory.
     */
    @RequestMapping(value = "/project/getAudio*", method = RequestMethod.GET)
    public void getAudio(@RequestParam(value = "id", required = false) String id, HttpServletResponse response) {
        try {
            File audioFolder = new File("audio");
            File convFile = new File(audioFolder, id + ".wav");
            String audioFolderPath = audioFolder.getCanonicalPath() + File.separator;
            // Both paths are canonicalised, and the file is streamed only when its canonical path
            // begins with the folder path plus a separator. An id such as ../x resolves outside
            // the folder and leaves the response without a body, as does a missing file.
            if (convFile.getCanonicalPath().startsWith(audioFolderPath) && convFile.exists()) {
                response.setContentType("audio/wav");
                try (InputStream inputStream = new FileInputStream(convFile)) {
                    // IOUtils.copy streams the whole file to the response, and try-with-resources
                    // closes the input stream even if copying throws.
                    IOUtils.copy(inputStream, response.getOutputStream());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The upload is copied to a temporary .xml file because the import service takes a File.
     */
    @RequestMapping(value = "/importProject",  method = RequestMethod.POST)
    public String importProject(@RequestParam(value = "projectFile", required = false) MultipartFile file){
        File convFile;
        try {
            convFile = File.createTempFile("project", ".xml");
            try (FileOutputStream fos = new FileOutputStream(convFile)) {
                fos.write(file.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write skips the import entirely and returns to main.
            return "redirect:main";
        }
        try {
            // The user is connected to the project only after a successful import. Any of the
            // three parse failures is printed, and the caller is still redirected to main with no
            // error shown.
            Project project = projectService.importProjectFromChatMapper(convFile);
            projectService.connectUserToProject(SecurityContextHolder.getContext().getAuthentication().getName(), project);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            // The finally block removes the temporary file whether the import succeeded or threw.
            convFile.delete();
        }
        return "redirect:main";
    }


    @RequestMapping(value = "/project/deleteDialog", params = {"projectId", "dialogId"}, method = RequestMethod.GET)
    public String deleteDialog(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, Model model, HttpServletRequest request){
        // Both conditions must hold: the caller has access to the project and the dialog belongs
        // to it, so a dialog id from another project is ignored. The redirect back to the project
        // happens either way.
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isDialogInProject(dialogId, projectId);
        if (userAllowed){
            dialogService.deleteDialog(dialogId);
        }
        return "redirect:/project?id=" + projectId;
    }

    @RequestMapping(value = "/project/renameProject", params = {"projectId", "projectName"}, method = RequestMethod.POST)
    public String renameProject(@RequestParam("projectId") int projectId, @RequestParam("projectName") String projectName){
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId);
        if (userAllowed){
            projectService.renameProject(projectId, projectName);
        }
        return "redirect:/home";
    }

    @RequestMapping(value = "/project", params = "id")
    public String showProject(@RequestParam("id") int projectId, Model model){
        // If the caller cannot access the id, the handler renders accessDenied directly instead of
        // redirecting.
        String userEmail = SecurityContextHolder.getContext().getAuthentication().getName();
        boolean userAllowed = projectService.isUserAllowed(userEmail, projectId);
        UserEntity user = userDAO.readObjectByEmail(userEmail);

        if (userAllowed){
            projectService.getUserRoleInProject(userEmail, projectId);
            Project project = projectService.getProject(projectId);

            for (Dialog dialog: project.getDialogs()){
                // Removed dialogs stay in the project but get no display figures.
                if (dialog.isRemoved()){
                    continue;
                }
                dialog.setPrettyTimeChanged(prettyTime.format(dialog.getLastChanged()));
                List<app.persistence.models.Character> actorsInDialog = dialogService.getActorsInDialog(dialog.getId());
                int actorsNotAssignedCount = 0;
                // Characters without a voice actor are counted per dialog, skipping null entries.
                // For example, three characters with one unassigned gives 1.
                for (app.persistence.models.Character character : actorsInDialog) {
                    if (character != null) {
                        if (character.getVoiceActor() == null) {
                            actorsNotAssignedCount++;
                        }
                    }
                }
                dialog.setActorsNotAssigned(actorsNotAssignedCount);
                dialog.setLinesNeededFeadback(dialogService.getLinesNeededFeedback(dialog.getId()));
            }
            // Finished-line figures are filled for the whole project after the per-dialog loop.
            dialogService.setFinishedLines(project);

            // The display name falls back to the email when the user has no name set.
            if (user.getName() != null) {
                model.addAttribute("userName", user.getName());
            } else {
                model.addAttribute("userName", user.getEmail());
            }
            model.addAttribute("project", project);
            return "project";
        }

        return "errors/accessDenied";
    }

    @RequestMapping(value = "/deleteProject", params = "projectId", method = RequestMethod.GET)
    public String deleteProject(@RequestParam("projectId") int id, Model model){
        // Deletion happens only for allowed callers, and the redirect to home is the same either
        // way.
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), id);
        if (userAllowed){
            projectService.deleteProject(id);
        }
        return "redirect:home";
    }

    @RequestMapping(value = "/project/inviteUser", params = {"email", "projectId"}, method = RequestMethod.GET)
    public String inviteUser(@RequestParam(value = "email", required = false) String email, @RequestParam("projectId") int projectId, Model model) throws NoSuchAlgorithmException {

        // Checking whether the invite may be made is left to UserService, which receives the
        // inviter's name, the invitee's email and the project id. Both outcomes end in the same
        // redirect to the project page.
        boolean result = userService.inviteUser(SecurityContextHolder.getContext().getAuthentication().getName(), email, projectId);
        if (result){
            model.addAttribute("successfulInvite", true);
            return "redirect:/project?id=" + projectId;
        } else {
            model.addAttribute("successfulInvite", false);
        }
        return "redirect:/project?id=" + projectId;
    }

    /**
     * RoleForm is bound from request parameters and supplies the role name and the voice actor's
     * email. Refused callers see the access-denied view rendered at this URL rather than a
     * redirect.
     */
    @RequestMapping(value = "/project/createRole", params = "projectId")
    public String createRole(@RequestParam("projectId") int projectId,  Model model, RoleForm roleForm){
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId);
        if (userAllowed) {
            projectService.createRole(projectId, roleForm.getName(), roleForm.getVoiceActorEmail());
            return "redirect:/project?id=" + projectId;
        } else {
            return "errors/accessDenied";
        }
    }

    /**
     * Same access rule as createRole; the character name comes straight from the request
     * parameter.
     */
    @RequestMapping(value = "/project/createCharacter", params = {"projectId", "characterName"})
    public String createCharacter(@RequestParam("projectId") int projectId, @RequestParam("characterName") String characterName  ){
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId);
        if (userAllowed) {
            projectService.createCharacter(projectId, characterName);
            return "redirect:/project?id=" + projectId;
        } else {
            return "errors/accessDenied";
        }
    }

    /**
     * Only the bound Dialog's name is passed on; any other bound fields are ignored.
     */
    @RequestMapping(value = "/project/createDialog", params = "projectId")
    public String createDialog(@RequestParam("projectId") int projectId,  Dialog dialog){
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId);
        if (userAllowed) {
            projectService.createDialog(projectId, dialog.getName());
            return "redirect:/project?id=" + projectId;
        } else {
            return "errors/accessDenied";
        }
    }
}
