/*
 * Accepts recorded audio for dialog lines and changes or removes existing recordings. Each handler
 * identifies the caller from the Spring Security context and checks project access through
 * ProjectService before acting. The state and delete handlers also confirm that the recording,
 * looked up by its audio file path, belongs to the given project. Uploads register a new recording
 * on the line through LineService. The bytes are then written to a .wav file in an audio folder
 * under the working directory, named after the value the service returns.
 */
package app.controllers;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Line;
import app.persistence.models.State;
import app.service.CommentService;
import app.service.DialogService;
import app.service.LineService;
import app.service.ProjectService;
import app.service.RecordingService;
import app.service.UserService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class RecorderController {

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

    /**
     * Replies only through the status code. A caller without access, or with a recording outside
     * the project, gets no explicit status.
     */
    @RequestMapping(value = "/project/dialog/changeRecordingState" , params = {"projectId", "audioFilePath", "state"}, method = RequestMethod.POST)
    public void changeRecordingState(@RequestParam("projectId") int projectId, @RequestParam("audioFilePath") String audioFilePath, @RequestParam("state") String recordingState, HttpServletResponse response) {
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId)
                && projectService.isRecordingInProject(recordingService.getRecording(audioFilePath), projectId);
        if (userAllowed) {
            // State.valueOf needs the exact constant name; any other text throws
            // IllegalArgumentException before any state is changed.
            State state = State.valueOf(recordingState);
            recordingService.setRecordingState(audioFilePath, state);
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    @RequestMapping(value = "/project/dialog/deleteRecording" , params = {"projectId", "audioFilePath"}, method = RequestMethod.POST)
    public void deleteRecording(@RequestParam("projectId") int projectId, @RequestParam("audioFilePath") String audioFilePath, HttpServletResponse response) {
        boolean userAllowed = projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), projectId);
        if (userAllowed) {
            // Because of the &&, deleteRecording runs only for a recording in this project. A
            // foreign path or a failed delete both give 403, while a caller without project access
            // gets no explicit status.
            boolean result = projectService.isRecordingInProject(recordingService.getRecording(audioFilePath), projectId)
                    && recordingService.deleteRecording(audioFilePath);
            if (result) {
                response.setStatus(HttpServletResponse.SC_OK);
            } else {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            }
        }
    }

    @RequestMapping(value = "/uploadRecording", method = RequestMethod.POST)
    @ResponseBody
    public String uploadRecording(@RequestParam(value = "lineId", required = false) String name,
                                     @RequestParam(value = "file", required = false) MultipartFile file, HttpServletResponse response) throws IOException {

        // A missing file part is answered with 400 before lineId is parsed. Past this point,
        // lineId must parse as an int.
        if (file == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        Line line = lineDAO.readObjectById(Integer.parseInt(name), Line.class);
        // Access is checked against the project reached through the line's dialog, so the lineId
        // alone decides which project is checked. An unknown line also gets 403.
        if (line == null || !projectService.isUserAllowed(SecurityContextHolder.getContext().getAuthentication().getName(), line.getDialog().getProject().getId())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        // The returned name replaces the lineId and becomes the file's base name; a returned name
        // of 42 is written to audio/42.wav.
        name = lineService.addRecordingToLine(Integer.parseInt(name));

        try {
            File folder = new File("audio");
            // mkdir creates just the single audio folder, relative to the working directory.
            if (!folder.exists()) {
                folder.mkdir();
            }
            File convFile = new File("audio/" + name + ".wav");
            logger.info("Path:" + (convFile.getAbsolutePath()));
            try (FileOutputStream fos = new FileOutputStream(convFile)) {
                fos.write(file.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        logger.info("Line " + name + " has been uploaded");
        // The response body is the recording name, so the client can refer to the new file.
        return name;
    }

}
