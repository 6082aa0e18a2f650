/*
 * Holds a project's name, its creation time, its dialogs and characters, and four values that
 * exist only for display. Both lists are the inverse side of their mappings. Adding to or
 * replacing them here writes nothing, because only the project field of each Dialog or Character
 * decides the link.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Maps to table projects; removed is a stored flag, not a row deletion. Dialogs and characters load
 * with the project; the counts are transient and set by the callers.
 */
@Entity
@Table(name = "projects")
public class Project {

    /**
     * Generated on insert, so it is 0 until the project is saved.
     */
    @Id
    @GeneratedValue
    private int id;

    private String name;

    /**
     * Set only by the name constructor. The no-argument constructor leaves it to be filled from
     * the row.
     */
    private Date dateCreated;

    private boolean removed;

    /**
     * LazyCollectionOption.FALSE loads the dialogs eagerly, so they can still be read after the
     * DAO has closed its session.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(mappedBy = "project")
    private List<Dialog> dialogs = new ArrayList<>();

    /**
     * Loaded eagerly for the same reason, so both lists are fetched every time a project is read.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(mappedBy = "project")
    private List<Character> characters = new ArrayList<>();

    /**
     * Transient fields are neither stored nor read, so on each freshly loaded project they are
     * null or 0.
     */
    @Transient
    private String prettyDateChanged;

    @Transient
    private int actorsNotAssigned;

    @Transient
    private int finishedDialogsCount;

    @Transient
    private int linesNeededFeadback;

    public Project() {
    }

    /**
     * Stamps the creation time. The id stays 0 and removed stays false until the project is saved
     * and changed.
     */
    public Project(String name) {
        this.name = name;
        dateCreated = new Date();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public List<Dialog> getDialogs() {
        return dialogs;
    }

    /**
     * Replaces only the in-memory list. Because the mapping is inverse, this does not change which
     * dialogs point at the project in the database.
     */
    public void setDialogs(List<Dialog> dialogs) {
        this.dialogs = dialogs;
    }

    public List<Character> getCharacters() {
        return characters;
    }

    public void setCharacters(List<Character> characters) {
        this.characters = characters;
    }

    public String getPrettyDateChanged() {
        return prettyDateChanged;
    }

    public void setPrettyDateChanged(String prettyDateChanged) {
        this.prettyDateChanged = prettyDateChanged;
    }

    public int getActorsNotAssigned() {
        return actorsNotAssigned;
    }

    public void setActorsNotAssigned(int actorsNotAssigned) {
        this.actorsNotAssigned = actorsNotAssigned;
    }

    public int getFinishedDialogsCount() {
        return finishedDialogsCount;
    }

    public void setFinishedDialogsCount(int finishedDialogsCount) {
        this.finishedDialogsCount = finishedDialogsCount;
    }

    public int getLinesNeededFeadback() {
        return linesNeededFeadback;
    }

    public void setLinesNeededFeadback(int linesNeededFeadback) {
        this.linesNeededFeadback = linesNeededFeadback;
    }
}
