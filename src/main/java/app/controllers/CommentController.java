/*
 * Handles comment requests made from a project's dialog page. Each handler takes the logged-in
 * user's email from the security context and asks ProjectService whether that user may access the
 * project. Delete and add also check that the recording belongs to the project, and then hand the
 * work to CommentService. A successful add also stores a NEW_COMMENT activity item for the project
 * and returns the JSON that the service builds.
 */
package app.controllers;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.ActivityItem;
import app.persistence.models.ActivityType;
import app.persistence.models.Comment;
import app.persistence.models.Line;
import app.service.CommentService;
import app.service.DialogService;
import app.service.LineService;
import app.service.ProjectService;
import app.service.RecordingService;
import app.service.UserService;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CommentController {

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
    private GenericDAOImpl<ActivityItem> activityItemDAO;

    @Autowired
    private GenericDAOImpl<Comment> commentDAO;

    @RequestMapping(value="/project/dialog/deleteComment",params={"projectId","commentId"})
    public void deleteComment(@RequestParam("projectId") int projectId, @RequestParam("commentId") int commentId, HttpServletResponse response){

        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId);
        // The comment is loaded before the checks; an unknown id gives null, and the null test
        // below then skips the deletion.
        Comment comment = commentDAO.readObjectById(commentId, Comment.class);

        // The null test must come before comment.getRecording(). Tying the recording to projectId
        // stops a member of one project from deleting comments in another. When a check fails,
        // nothing is deleted and no status is set explicitly.
        if (userAllowed && comment != null && projectService.isRecordingInProject(comment.getRecording(), projectId)) {
            commentService.deleteComment(commentId);
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    @RequestMapping(value="/project/dialog/addComment",params={"projectId","recordingUrl","commentBody"})
    @ResponseBody
    public String addComment(@RequestParam("projectId") int projectId, @RequestParam("recordingUrl") String recordingUrl, @RequestParam("commentBody") String commentBody, HttpServletResponse response){
        String userEmail =  SecurityContextHolder.getContext().getAuthentication().getName();
        boolean userAllowed = projectService.isUserAllowed(userEmail,projectId);
        // The recording is resolved from its URL and must belong to projectId, so access to one
        // project cannot be used to comment on another project's recordings.
        if(userAllowed && projectService.isRecordingInProject(recordingService.getRecording(recordingUrl), projectId)){
            String responseJson = commentService.addComment(recordingUrl,userEmail,commentBody);
            response.setStatus(HttpServletResponse.SC_OK);
            // The activity entry is written only after the service has added the comment, so a
            // denied request leaves no trace in the project's activity.
            ActivityItem activityItem = new ActivityItem(projectService.getProject(projectId),ActivityType.NEW_COMMENT, "New comment was added");
            activityItemDAO.createObject(activityItem);
            return responseJson;
        }
        // Denied requests get an empty JSON object, and the status is not changed.
        return "{}";
    }

    @RequestMapping(value="/project/dialog/addComent",params={"projectId","recordingId"})
    public String addComment(@RequestParam("projectId") int projectId, @RequestParam("recordingId") int recordingId){
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(),projectId);

        if(userAllowed){
            projectService.getProject(projectId);
        }
        else{
            return "redirect:/errors/accessDenied";
        }
        return "redirect:/errors/notFound";
    }
}
