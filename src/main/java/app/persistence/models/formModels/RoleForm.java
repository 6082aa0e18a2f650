/*
 * Mutable holder for a role name and a voice actor email, read and written through plain getters
 * and setters; toString prints both values in single quotes, including any null ones.
 */
package app.persistence.models.formModels;

public class RoleForm {
    String name;

    String voiceActorEmail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVoiceActorEmail() {
        return voiceActorEmail;
    }

    public void setVoiceActorEmail(String voiceActorEmail) {
        this.voiceActorEmail = voiceActorEmail;
    }

    @Override
    public String toString() {
        return "RoleForm{" +
                "name='" + name + '\'' +
                ", voiceActorEmail='" + voiceActorEmail + '\'' +
                '}';
    }
}
