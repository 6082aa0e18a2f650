/*
 * Edits the lines of a dialog: delete, undo delete, edit text, reorder, insert at a position and
 * create from a form. Each handler checks the caller's project access through ProjectService.
 * Handlers that take a line id also check that the line belongs to the project, and moveLine also
 * checks the dialog. Order is kept in each line's linePosition; moveLine and addLine renumber the
 * neighbouring lines and save each changed line through the generic line DAO.
 */
package app.controllers;

import app.persistence.dao.impl.DialogDAOImpl;
import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Character;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;
import app.persistence.models.formModels.CreateLineForm;
import app.service.CommentService;
import app.service.DialogService;
import app.service.LineService;
import app.service.ProjectService;
import app.service.RecordingService;
import app.service.UserService;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LineController {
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
    DialogDAOImpl dialogDAO;

    @RequestMapping(value = "/project/dialog/deleteLine", params = {"projectId", "lineId"})
    public void deleteLine(@RequestParam("projectId") int projectId, @RequestParam("lineId") int lineId, HttpServletResponse response) {
        // The line is loaded only to test that it belongs to the project; LineService performs the
        // deletion. On denial no status is set explicitly.
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isLineInProject(lineDAO.readObjectById(lineId, Line.class), projectId);
        if (userAllowed) {
            lineService.deleteLine(lineId);
            response.setStatus(HttpServletResponse.SC_OK);
        }

    }

    @RequestMapping(value = "/project/dialog/editLine", params = {"projectId", "lineId"})
    public void editLine(@RequestParam("projectId") int projectId, @RequestParam("lineId") int lineId, @RequestParam("newText") String newText, HttpServletResponse response) {
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isLineInProject(lineDAO.readObjectById(lineId, Line.class), projectId);
        if (userAllowed) {
            // The line is read again after the check. That copy gets the new text and is saved.
            Line line = lineDAO.readObjectById(lineId, Line.class);
            line.setText(newText);
            lineDAO.updateObject(line);
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            // Denied edits return status 500 instead of a 403.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/project/dialog/undoDeleteLine", params = {"projectId", "lineId"})
    public void undoDeleteLine(@RequestParam("projectId") int projectId, @RequestParam("lineId") int lineId, HttpServletResponse response) {

        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isLineInProject(lineDAO.readObjectById(lineId, Line.class), projectId);
        if (userAllowed) {
            // Restoring the line is left to LineService; this handler only checks access and sets
            // the status.
            lineService.undoDeleteLine(lineId);
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @RequestMapping(value = "/project/dialog/moveLine", params = {"projectId", "lineId", "impact"})
    @ResponseBody
    public String moveLine(@RequestParam("projectId") int projectId, @RequestParam("lineId") int lineId, @RequestParam("dialogId") int dialogId, @RequestParam("impact") int impact, HttpServletResponse response) {
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isLineInProject(lineDAO.readObjectById(lineId, Line.class), projectId)
                && projectService.isDialogInProject(dialogId, projectId);
        if (userAllowed) {
            Dialog dialog = dialogService.getDialog(dialogId);
            Line line = lineDAO.readObjectById(lineId, Line.class);
            int initialPosition = line.getLinePosition();
            List<Line> linesInDialog = dialog.getLines();
            // The dialog's lines are sorted so that the shifts below run over them in position
            // order.
            linesInDialog.sort(Line::compareTo);
            int finalPosition = initialPosition + impact;

            line.setLinePosition(finalPosition);
            lineDAO.updateObject(line);
            // An impact of 0 counts as not up. It gives from = initialPosition and to =
            // initialPosition - 1, an empty range, so no other line shifts.
            boolean up = impact > 0;
            if (up) {
                // For example, a line at 2 with impact 3 gets finalPosition 5, and lines at
                // positions 3 to 5 each drop by one.
                int from = initialPosition + 1;
                int to = initialPosition + impact;
                for (Line line1 : linesInDialog) {
                    if (line1.getLinePosition() >= from && line1.getLinePosition() <= to) {
                        line1.setLinePosition(line1.getLinePosition() - 1);
                        lineDAO.updateObject(line1);
                    }
                }
                logger.info("FROM AND TO " + from + " " + to);
            }
            if (!up) {
                // For example, a line at 5 with impact -3 gets finalPosition 2, and lines at
                // positions 2 to 4 each rise by one.
                int from = initialPosition + impact;
                int to = initialPosition - 1;
                for (Line line1 : linesInDialog) {
                    if (line1.getLinePosition() >= from && line1.getLinePosition() <= to) {
                        line1.setLinePosition(line1.getLinePosition() + 1);
                        lineDAO.updateObject(line1);
                    }
                }
                logger.info("FROM AND TO " + from + " " + to);
            }
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // Denied moves get status 500 and the body "error"; a successful move returns an empty
            // body.
            return "error";
        }
        return "";
    }

    @RequestMapping(value="/project/dialog/addLine",params={"projectId","dialogId","lineText"})
    public String addLine(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, @RequestParam(value = "new-line-is-description",required = false) boolean isDescription, @RequestParam(value = "selectedCharacterName",required = false) String selectedCharacterName, @RequestParam(value = "newCharacterName",required = false) String newCharacterName, @RequestParam("lineText") String lineText, @RequestParam("linePosition") int linePosition, HttpServletRequest request){
        // The redirect goes back to the page named in the Referer header, so the user returns to
        // the form they used.
        String referer = request.getHeader("Referer");
        // A selected existing character takes precedence over a newly typed name.
        String characterName = selectedCharacterName == null ? newCharacterName : selectedCharacterName;
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId);
        if(userAllowed){
            Dialog dialog = dialogService.getDialog(dialogId);
            Project project = projectService.getProject(projectId);
            Character character = null;
            boolean characterExists = false;
            // The character is matched by exact name within the project. If no match is found,
            // ProjectService creates one, and this happens before the dialog's project is compared
            // below.
            for (Character c: project.getCharacters()) {
                if(c.getName().equals(characterName)){
                    character = c;
                    characterExists = true;
                    break;
                }
            }
            if (!characterExists) {
                character = projectService.createCharacter(projectId,characterName);
            }
            // The line is inserted only when the dialog belongs to projectId; otherwise nothing is
            // inserted, but the redirect still happens.
            if(dialog.getProject().getId() == projectId){

                List<Line> lines = dialog.getLines();
                lines.sort(Line::compareTo);
                // Positions after the insertion point are renumbered from the list index. For
                // example, with four lines and linePosition 2, the lines at indices 2 and 3 get
                // positions 3 and 4, and the new line takes 2.
                for (int i = linePosition; i < lines.size(); i++) {
                    Line line = lines.get(i);
                    line.setLinePosition(i+1);
                    lineDAO.updateObject(line);
                }
                Line l = new Line(lineText,character,dialog,linePosition);
                l.setDescription(isDescription);
                lineDAO.createObject(l);
                // Adding to the list at linePosition throws IndexOutOfBoundsException when
                // linePosition is greater than the number of lines.
                lines.add(linePosition,l);

                dialog.setLines(lines);
                // The dialog is saved with the updated line list after the new line itself has
                // been persisted.
                dialogDAO.updateObject(dialog);

            }
        }
        return "redirect:"+referer;
    }

    @RequestMapping(value="/project/dialog/createLine",params={"projectId","dialogId"})
    @ResponseBody
    public String createLine(@RequestParam("projectId") int projectId, @RequestParam("dialogId") int dialogId, CreateLineForm createLineForm, HttpServletResponse response) throws IOException {
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId);
        if(userAllowed){
            Project project = projectService.getProject(projectId);
            // Searching only this project's dialogs ensures the line is added only to a dialog of
            // projectId.
            for (Dialog dialog: project.getDialogs()){
                if(dialog.getId() == dialogId){
                    int id = projectService.addLine(dialog,createLineForm);
                    return id+"";
                }
            }
        }
        else{
            // A denied caller is redirected to accessDenied, and the method returns null because
            // the redirect has already been sent.
            response.sendRedirect("/errors/accessDenied");
            return null;
        }
        // Reached when the caller is allowed but the dialog is not in the project.
        response.sendRedirect("/errors/notFound");
        return null;
    }
}
