/*
 * Maps to table activity_items. Each row ties a project to an activity type, a free text and a
 * time.
 */
package app.persistence.models;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Something that happened in a project, recorded with its time.
 */
@Entity
@Table(name = "activity_items")
public class ActivityItem {

    @Id
    @GeneratedValue
    private int id;

    @ManyToOne
    private Project project;

    /**
     * The type is stored by its enum constant name, so reordering the constants is harmless but
     * renaming one breaks the old rows.
     */
    @Enumerated(EnumType.STRING)
    private ActivityType activityType;

    private String text;

    private Date date;

    public ActivityItem() {
    }

    public ActivityItem(Project project, ActivityType activityType, String text) {
        this.project = project;
        this.activityType = activityType;
        this.text = text;
        // The time is taken when the object is built, not when it is saved.
        date = new Date();
    }
}
