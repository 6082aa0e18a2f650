/*
 * Each row joins one user to one project with a role, and the role is stored by its enum constant
 * name.
 */
package app.persistence.models;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user's membership in a project with the role they have there. The ids are the stored columns;
 * user and project are read through them.
 */
@Entity
@Table(name = "user_project")
public class UserProjectAssociation {

    public enum UserRole {
        DIRECTOR,
        VOICE_ACTOR
    }

    @Id
    @GeneratedValue
    private int id;

    /**
     * Written to the userId column. The user relation below maps the same column read-only, so
     * changing user alone never changes the row.
     */
    private int userId;

    private int projectId;

    @Enumerated(EnumType.STRING)
    private UserRole userRole;

    /**
     * insertable and updatable false let userId and user share one column without Hibernate
     * writing it twice.
     */
    @ManyToOne
    @JoinColumn(name = "userId", insertable = false, updatable = false)
    private UserEntity user;

    @ManyToOne
    @JoinColumn(name = "projectId", insertable = false, updatable = false)
    private Project project;

    public UserProjectAssociation() {
    }

    /**
     * Callers must pass ids that match user and project. Only the ids are stored, and the objects
     * only fill the in-memory fields.
     */
    public UserProjectAssociation(int userId, int projectId, UserRole userRole, UserEntity user, Project project) {
        this.userId = userId;
        this.projectId = projectId;
        this.userRole = userRole;
        this.user = user;
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public UserRole getUserRole() {
        return userRole;
    }
}
