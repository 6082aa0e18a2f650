/*
 * JPA entity for a character within a project, stored in table characters, with a generated id
 * exposed through Deletable. Its link to lines is two-way: Line owns the foreign key (mappedBy
 * character), and addLine and Line.setCharacter each add to the other side so both stay in step.
 * The line and finished-line counts are transient, so they are never stored and stay zero until a
 * caller fills them. A persisted removed flag and an optional voice actor complete the record.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "characters")
public class Character implements Deletable {

    @Id
    @GeneratedValue
    private int id;

    private int importedId;
    private String name;

    /**
     * Not persisted; callers compute and set it, and it reads zero on a freshly loaded character.
     */
    @Transient
    private int finishedLinesCount;

    @Transient
    private int allLines;

    private boolean removed;

    @ManyToOne
    private Project project;

    /**
     * Eager fetch loads the lines with the character, so getLines still works after the DAO closes
     * its session.
     */
    @OneToMany(mappedBy = "character",fetch = FetchType.EAGER)
    private List<Line> lines = new ArrayList<>();

    /**
     * One user per character, held as a foreign key on the characters row.
     */
    @OneToOne
    private UserEntity voiceActor;

    public Character() {
    }

    public Character(String name) {
        this.name = name;
    }

    public Character(Project project, String name) {
        this.project = project;
        this.name = name;
    }

    /**
     * Appends first, then sets the back reference only if it differs; Line.setCharacter sees the
     * line already present and skips adding, so one call adds it once. Calling addLine again for a
     * line already listed adds a duplicate.
     */
    public void addLine(Line line){
        lines.add(line);
        if(line.getCharacter() != this){
            line.setCharacter(this);
        }
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFinishedLinesCount() {
        return finishedLinesCount;
    }

    public void setFinishedLinesCount(int finishedLinesCount) {
        this.finishedLinesCount = finishedLinesCount;
    }

    public int getAllLines() {
        return allLines;
    }

    public void setAllLines(int allLines) {
        this.allLines = allLines;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public int getImportedId() {
        return importedId;
    }

    public void setImportedId(int importedId) {
        this.importedId = importedId;
    }

    public UserEntity getVoiceActor() {
        return voiceActor;
    }

    public void setVoiceActor(UserEntity voiceActor) {
        this.voiceActor = voiceActor;
    }

    @Override
    public String toString() {
        // Line does not override toString, so each line prints as its default object string and
        // printing never loops back into this character.
        return "Character{" +
                "id=" + id +
                ", importedId=" + importedId +
                ", name='" + name + '\'' +
                ", lines=" + lines +
                '}';
    }

    /**
     * Static id comparison usable as a Comparator through Character::compareTo; ids 3 and 7 give 3
     * - 7 = -4, so lower ids sort first, and a null argument throws NullPointerException.
     */
    public static int compareTo(Character ch1, Character ch2){
        return ch1.getId() - ch2.getId();
    }
}
