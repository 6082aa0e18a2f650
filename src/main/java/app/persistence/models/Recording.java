/*
 * Links a recording to its line, its state and its comments, and is removed by a stored flag.
 * setLine keeps the in-memory recordings list of the line in step with the many-to-one field, so
 * both sides agree before anything is saved.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * A take of a line; url is the file name under audio/ without ".wav". Comments load with it.
 */
@Entity
@Table(name = "recordings")
public class Recording implements Deletable {

    @Id
    @GeneratedValue
    private int id;

    private String url;

    /**
     * Stored by enum constant name.
     */
    @Enumerated(EnumType.STRING)
    private State state;

    @ManyToOne
    private Line line;

    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(mappedBy = "recording")
    private List<Comment> comments = new ArrayList<>();

    private boolean removed;

    public Recording() {
    }

    /**
     * Goes through setLine so that a new recording also joins its line's list. A null line throws
     * there.
     */
    public Recording(String url, State state, Line line) {
        this.url = url;
        this.state = state;
        setLine(line);
    }

    @Override
    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
        // contains relies on equals, which this class does not override, so the check is by
        // identity: calling setLine twice with the same line still adds the recording only once.
        if (!line.getRecordings().contains(this)) {
            line.getRecordings().add(this);
        }
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
