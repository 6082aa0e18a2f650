/*
 * Maps to table comments. Each comment belongs to one recording and one author, and removal is a
 * stored flag rather than a deleted row.
 */
package app.persistence.models;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A comment on a recording by its author.
 */
@Entity
@Table(name = "comments")
public class Comment implements Deletable {

    @Id
    @GeneratedValue
    private int id;

    /**
     * A TEXT column, so the body is not held to the default varchar length.
     */
    @Column(columnDefinition = "TEXT")
    private String body;

    @ManyToOne
    private Recording recording;

    /**
     * Not set by the constructor. Callers set it with setAutor before saving, otherwise the column
     * stays null.
     */
    @ManyToOne
    private UserEntity autor;

    private boolean removed;

    public Comment() {
    }

    public Comment(String body, Recording recording) {
        this.body = body;
        this.recording = recording;
    }

    /**
     * Part of Deletable. The generated id is 0 until the comment is saved.
     */
    @Override
    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public Recording getRecording() {
        return recording;
    }

    public UserEntity getAutor() {
        return autor;
    }

    public void setAutor(UserEntity autor) {
        this.autor = autor;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
