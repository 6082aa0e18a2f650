/*
 * Holds the three values of a create-line form: a role name, the line text and a position, each
 * with its own getter and setter.
 */
package app.persistence.models.formModels;

public class CreateLineForm {
    String roleName;

    String text;

    /**
     * An int, so it stays 0 when no value is set.
     */
    int linePosition;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLinePosition() {
        return linePosition;
    }

    public void setLinePosition(int linePosition) {
        this.linePosition = linePosition;
    }
}
