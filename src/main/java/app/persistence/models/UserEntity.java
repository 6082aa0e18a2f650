/*
 * Holds an account with its project memberships, which load eagerly. The memberships list is the
 * inverse side of UserProjectAssociation.user, so it is filled from the association rows and
 * editing it here stores nothing.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Maps to table users; the email is the login name, the password is stored encoded and the reset
 * token is set while a password reset or an invitation is open.
 */
@Entity
@Table(name = "users")
public class UserEntity {

    @Id
    @GeneratedValue
    private int id;

    /**
     * unique adds a database constraint when Hibernate generates the schema, so saving a second
     * user with the same email fails at commit.
     */
    @Column(unique = true)
    private String email;

    private String name;

    /**
     * UserService encodes the password before storing it. An invited user starts with an empty
     * string until a password is chosen.
     */
    private String password;

    /**
     * null when nothing is pending. UserService compares it with the token from the link and
     * clears it once the password is changed.
     */
    private String resetToken;

    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(mappedBy = "user")
    private List<UserProjectAssociation> projects = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getResetToken() {
        return resetToken;
    }

    public void setResetToken(String resetToken) {
        this.resetToken = resetToken;
    }

    public List<UserProjectAssociation> getProjects() {
        return projects;
    }
}
