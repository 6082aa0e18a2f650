/*
 * Manages a line's recordings and its soft deletion. addRecordingToLine creates a PENDING
 * recording with the next free take name. deleteLine marks the line, its recordings and their
 * comments removed and records a DeleteInstance for each. undoDeleteLine clears those flags and
 * deletes the DeleteInstance rows, looked up by object id and class simple name.
 */
package app.service;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.models.Comment;
import app.persistence.models.DeleteInstance;
import app.persistence.models.Line;
import app.persistence.models.Recording;
import app.persistence.models.State;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LineService {

    @Autowired
    GenericDAOImpl<Line> lineDAO;

    @Autowired
    GenericDAOImpl<Recording> recordingDAO;

    @Autowired
    GenericDAOImpl<Comment> commentDAO;

    @Autowired GenericDAOImpl<DeleteInstance> deleteInstanceDAO;

    public String addRecordingToLine(int lineId) {
        Line line = lineDAO.readObjectById(lineId, Line.class);
        int size = line.getRecordings().size();
        // after a deleted take, the next number may still be in use
        List<String> urls = line.getRecordings().stream().map(Recording::getUrl).collect(Collectors.toList());
        while (urls.contains(line.getId() + "(take-" + (size + 1) + ")")) {
            size++;
        }
        String recordingName = line.getId() + "(take-" + (size + 1) + ")";
        Recording recording = new Recording(recordingName, State.PENDING, line);


        recordingDAO.createObject(recording);

        return recordingName;
    }


    public boolean deleteLine(int lineId) {
        Line line = lineDAO.readObjectById(lineId, Line.class);

        for (Recording recording : line.getRecordings()) {
            recording.setRemoved(true);
            recordingDAO.updateObject(recording);
            for (Comment comment : recording.getComments()) {
                comment.setRemoved(true);
                commentDAO.updateObject(comment);

                DeleteInstance deleteInstance = new DeleteInstance(comment);

              deleteInstanceDAO.createObject(deleteInstance);
            }

            DeleteInstance deleteInstance = new DeleteInstance(recording);

           deleteInstanceDAO.createObject(deleteInstance);

        }
        line.setRemoved(true);
        lineDAO.updateObject(line);

        // The line's DeleteInstance is created only if none exists for this id yet, so deleting
        // the same line twice leaves one entry for it. Recording and comment entries are created
        // on every call.
        DeleteInstance deleteInstance = deleteInstanceDAO.readObjectByObjectId(lineId, Line.class.getSimpleName());

        if(deleteInstance==null) {
            deleteInstance = new DeleteInstance(line);
            deleteInstanceDAO.createObject(deleteInstance);
        }
        return false;
    }

    public void undoDeleteLine(int lineId) {
        Line line = lineDAO.readObjectById(lineId, Line.class);
        for (Recording recording : line.getRecordings()) {
            recording.setRemoved(false);
            recordingDAO.updateObject(recording);
            for (Comment comment : recording.getComments()) {
                comment.setRemoved(false);
                commentDAO.updateObject(comment);

                // Entries are found by the object's id plus its class simple name, such as
                // "Comment" or "Recording".
                DeleteInstance deleteInstance = deleteInstanceDAO.readObjectByObjectId(comment.getId(), Comment.class.getSimpleName());
                deleteInstanceDAO.deleteObject(deleteInstance);
            }

            DeleteInstance deleteInstance =  deleteInstanceDAO.readObjectByObjectId(recording.getId(),Recording.class.getSimpleName());
            deleteInstanceDAO.deleteObject(deleteInstance);



        }
        line.setRemoved(false);

        lineDAO.updateObject(line);

        DeleteInstance deleteInstance = deleteInstanceDAO.readObjectByObjectId(lineId,Line.class.getSimpleName());
        deleteInstanceDAO.deleteObject(deleteInstance);
    }


}
