/*
 * Looks up recordings by the part of a path after its first '=' and changes their state or deletes
 * them. An unknown recording makes setRecordingState do nothing and makes deleteRecording return
 * false.
 */
package app.service;

import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.RecordingDAOImpl;
import app.persistence.models.Comment;
import app.persistence.models.Recording;
import app.persistence.models.State;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecordingService {


    @Autowired
    GenericDAOImpl<Recording> recordingDAO;


    @Autowired
    RecordingDAOImpl recordingDAOImpl;

    @Autowired
    GenericDAOImpl<Comment> commentGenericDAO;

    public Recording getRecording(String audioFilePath) {
        return recordingDAOImpl.getByURL(audioFilePath.substring(audioFilePath.indexOf('=')+1,audioFilePath.length()));
    }

    public void setRecordingState(String audioFilePath, State state) {
        Recording rec = getRecording(audioFilePath);
        if (rec != null) {
            rec.setState(state);
            recordingDAOImpl.updateObject(rec);
        }
    }

    /**
     * Deletes each comment row of the recording before the recording itself, then returns the
     * DAO's result for the recording delete. Unlike line deletion, this removes rows rather than
     * setting removed flags.
     */
    public boolean deleteRecording(String audioFilePath) {
        Recording rec = getRecording(audioFilePath);
        if (rec == null) {
            return false;
        }

        for(Comment comment: rec.getComments()){
           commentGenericDAO.deleteObject(comment.getId(),Comment.class);
        }

       return recordingDAO.deleteObject(rec.getId(),Recording.class);
    }

}
