/*
 * Serves a project's dialog page and the actions on it: assigning and removing voice actors,
 * renaming the dialog, exporting its recordings as a zip, and rendering the dialog view. Each
 * handler reads the caller's email from the security context and checks project access through
 * ProjectService; rename and export also require the dialog to belong to the project. showDialog
 * fills the model with per-character line counts, summed finished lines and the number of
 * characters without a voice actor. It then finds the dialog in the project's own dialog list to
 * render it.
 */
package app.controllers;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Character;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.service.CommentService;
import app.service.DialogService;
import app.service.LineService;
import app.service.ProjectService;
import app.service.RecordingService;
import app.service.UserService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.ocpsoft.prettytime.PrettyTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DialogController {

    Logger logger = Logger.getLogger(DialogController.class.getName());

    @Autowired
    ProjectService projectService;

    @Autowired
    UserDAOImpl userDAO;

    @Autowired
    LineService lineService;

    @Autowired
    DialogService dialogService;

    @Autowired
    RecordingService recordingService;

    @Autowired
    CommentService commentService;

    @Autowired
    UserService userService;

    @Autowired
    private GenericDAOImpl<Line> lineDAO;


    @Autowired
    PrettyTime prettyTime;


    /**
     * Both the caller's email and the target userEmail go to UserService. The body is always "{}",
     * and the status is set to 200 only when the caller may access the project.
     */
    @RequestMapping(value="/project/dialog/assignActor",params={"projectId","actorId","userEmail"})
    @ResponseBody
    public String assignActor(@RequestParam("projectId") int projectId, @RequestParam("actorId") int actorId,  @RequestParam("userEmail") String userEmail, HttpServletResponse response){

        String usr = SecurityContextHolder.getContext().getAuthentication().getName();

        boolean userAllowed = projectService.isUserAllowed(usr,projectId);

        if (userAllowed) {
            userService.assignActor(usr,userEmail,projectId,actorId);
            response.setStatus(HttpServletResponse.SC_OK);
        }
        return "{}";
    }

    /**
     * Accepts POST only. As with assignActor, the body is "{}" whatever happens, and only an
     * allowed caller gets an explicit 200.
     */
    @RequestMapping(value="/project/dialog/removeActor",params={"projectId","actorId"}, method = RequestMethod.POST)
    @ResponseBody
    public String removeActor(@RequestParam("projectId") int projectId, @RequestParam("actorId") int actorId, HttpServletResponse response){

        String usr = SecurityContextHolder.getContext().getAuthentication().getName();

        boolean userAllowed = projectService.isUserAllowed(usr,projectId);

        if (userAllowed) {
            userService.removeActor(usr,projectId,actorId);
            response.setStatus(HttpServletResponse.SC_OK);
        }
        return "{}";
    }


    /**
     * "dialog" is an optional primitive flag, so when the parameter is missing it is false and the
     * caller is sent back to the project page.
     */
    @RequestMapping(value="/project/dialog/renameDialog",params={"projectId","dialogId","dialogName"}, method = RequestMethod.POST)
    public String renameDialog(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, @RequestParam("dialogName") String dialogName, @RequestParam(value = "dialog",required = false) boolean comingFromDialog){

        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId)
                && projectService.isDialogInProject(dialogId, projectId);

        // The redirect below happens whether or not the rename was allowed, so a denied rename
        // simply returns the user to the page unchanged.
        if(userAllowed){
            dialogService.renameDialog(dialogId,dialogName);
        }
        if(!comingFromDialog)
            return "redirect:/project?id="+projectId;
        else
            return "redirect:/project/dialog?projectId="+projectId+"&dialogId="+dialogId;
    }

    @RequestMapping(value="/project/dialog/export",params={"projectId","dialogId"}, method = RequestMethod.GET)
    public void exportDialog(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, @RequestParam(value = "exportAll",required = false) boolean exportAll, HttpServletResponse response,
                             HttpServletRequest request){

        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId)
                && projectService.isDialogInProject(dialogId, projectId);
        // The dialog is read before the access check because its name becomes the download file
        // name.
        Dialog dialog = dialogService.getDialog(dialogId);
        if(userAllowed){
            try {
                // The service builds the zip and returns its path; null means there is nothing to
                // send, and the response is then left untouched.
                String archiveUrl = dialogService.createArchiveWithLines(dialogId, exportAll);
                if(archiveUrl != null){
                    try (InputStream is = new FileInputStream(archiveUrl)) {
                        int available = is.available();
                        // An archive of 1000 bytes or fewer is reported as 404 "No recordings
                        // available" instead of being downloaded.
                        if(available > 1000) {
                            response.setContentType("application/zip");
                            // The file name is the dialog name plus ".zip", placed in the header
                            // without quotes.
                            response.setHeader("Content-Disposition", "attachment; filename=" + dialog.getName() + ".zip");
                            IOUtils.copy(is, response.getOutputStream());
                        }
                        else {
                            response.sendError(HttpServletResponse.SC_NOT_FOUND,"No recordings available");
                        }
                    }
                    // Flushing after the stream is closed commits whatever was written: the zip,
                    // or the 404 error.
                    response.flushBuffer();
                }

            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    @RequestMapping(value="/project/dialog",params={"projectId","dialogId"})
    public String showDialog(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, Model model){
        String userEmail =  SecurityContextHolder.getContext().getAuthentication().getName();
        boolean userAllowed = projectService.isUserAllowed(userEmail,projectId);
        if(userAllowed){
            // The caller's role in this project is put in the model so that the view can depend on
            // it.
            model.addAttribute("userRole",projectService.getUserRoleInProject(userEmail,projectId));
            Project project = projectService.getProject(projectId);
            UserEntity user = userDAO.readObjectByEmail(SecurityContextHolder.getContext().getAuthentication().getName());
            model.addAttribute("user",user);
            List<Character> actorsInDialog = dialogService.getActorsInDialog(dialogId);
            int actorsNotAssigned = 0;

            // Actors are sorted by their natural order before counting, and the view lists them in
            // that order.
            actorsInDialog.sort(Character::compareTo);
            int finishedLinesInDialog = 0;
            // For example, if one of two characters has no voice actor and they have 3 and 2
            // finished lines, then actorsNotAssigned is 1 and finishedLines is 5.
            for(int i = 0; i < actorsInDialog.size(); i++){

                Character ch = actorsInDialog.get(i);
                if(ch.getVoiceActor() == null)
                    actorsNotAssigned++;

                int finishedLinesCountForActor = dialogService.getFinishedLinesCount(ch,dialogId);
                finishedLinesInDialog+=finishedLinesCountForActor;
                // The counts are stored on each Character object, so the view reads them per
                // actor.
                ch.setFinishedLinesCount(finishedLinesCountForActor);
                ch.setAllLines(dialogService.getAllLinesCountInDialog(ch,dialogId));
            }
            model.addAttribute("finishedLines",finishedLinesInDialog);
            model.addAttribute("actors",actorsInDialog);
            int linesNeededFeedback = dialogService.getLinesNeededFeedback(dialogId);
            model.addAttribute("linesNeededFeedback",linesNeededFeedback);


            // Looking up the dialog only among this project's dialogs means a dialogId from
            // another project is never rendered and leads to the notFound redirect.
            for (Dialog dialog: project.getDialogs()){
                if(dialog.getId() == dialogId){
                    dialog.setActorsNotAssigned(actorsNotAssigned);
                    model.addAttribute("project",project);
                    // The lines are sorted in place, so the view shows them in line order.
                    dialog.getLines().sort(Line::compareTo);
                    model.addAttribute("dialog",dialog);
                    model.addAttribute("userEmail",userEmail);
                    return "dialog";
                }
            }
        }
        else{
            return "redirect:/errors/accessDenied";
        }
        // Reached only by an allowed user whose dialogId matches no dialog of the project.
        return "redirect:/errors/notFound";
    }
}
