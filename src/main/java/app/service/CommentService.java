/*
 * Adds and removes comments on recordings. addComment finds the recording from a URL-like string
 * and the author by email, persists the comment, links it into the recording's comment list and
 * returns the author's name and the comment id as JSON text. deleteComment hands straight to the
 * generic DAO.
 */
package app.service;

import app.persistence.dao.DAO;
import app.persistence.dao.impl.RecordingDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Comment;
import app.persistence.models.Line;
import app.persistence.models.Recording;
import app.persistence.models.UserEntity;

import java.util.List;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommentService {

    @Autowired
    DAO<Comment> commentDAO;

    @Autowired
    DAO<Line> lineDAO;

    @Autowired
    RecordingDAOImpl recordingDAOImpl;

    @Autowired
    UserDAOImpl userDAO;


    public boolean deleteComment(int commentId) {
        return commentDAO.deleteObject(commentId, Comment.class);
    }


    public String addComment(String recordingUrl, String userEmail, String commentBody) {


        // Only the text after the first '=' is used as the recording URL, e.g. "file=12(take-1)"
        // gives "12(take-1)"; with no '=' indexOf is -1, so the whole string is used.
        Recording rec = recordingDAOImpl.getByURL(recordingUrl.substring(recordingUrl.indexOf('=') + 1, recordingUrl.length()));
        UserEntity user = userDAO.readObjectByEmail(userEmail);
        List<Comment> comments = rec.getComments();


        Comment comment = new Comment(commentBody, rec);
        comment.setAutor(user);
        commentDAO.createObject(comment);
        comments.add(comment);
        rec.setComments(comments);
        recordingDAOImpl.updateObject(rec);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user",user.getName());
        jsonObject.put("commentId",comment.getId());
            return jsonObject.toString();

    }
}
