/*
 * JPA entity for a dialog in a project, stored in table dialogs, with creation and change dates
 * and a list of lines. Links to Project and Line are kept two-way in memory: setProject puts the
 * dialog into the project's list, while addLine and Line.setDialog add to each other's side, each
 * checking contains before adding. Counts and a display string for the change time are transient,
 * filled in by callers. Only the name-and-project constructor sets the dates; the others leave
 * them null.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "dialogs")
public class Dialog implements Deletable {

    @Id
    @GeneratedValue
    private int id;

    private int importedId;
    private String name;

    private Date dateCreated;
    private Date lastChanged;

    private boolean removed;

    /**
     * Not persisted; null until a caller formats the change time into it.
     */
    @Transient
    private String prettyTimeChanged;

    /**
     * These counters are not stored and start at zero on every loaded dialog until a caller sets
     * them.
     */
    @Transient
    private int finishedLinesCount = 0;

    @Transient
    private int actorsNotAssigned = 0;

    @Transient
    private int linesNeededFeadback = 0;

    /**
     * No cascade: saving, updating or removing a dialog leaves its project as it is.
     */
    @ManyToOne
    private Project project;

    /**
     * Line holds the foreign key, so a line added only to this list is stored without its dialog
     * unless its own dialog field is set; eager fetch keeps lines readable after the session
     * closes.
     */
    @OneToMany(mappedBy = "dialog", fetch = FetchType.EAGER)
    private List<Line> lines = new ArrayList<>();

    public Dialog() {
    }

    public Dialog(String name) {
        this.name = name;
    }

    /**
     * project must be non-null, since setProject reads its dialog list; the two dates come from
     * separate new Date() calls and can differ slightly.
     */
    public Dialog(String name, Project project) {
        this.name = name;
        setProject(project);
        lastChanged = new Date();
        dateCreated = new Date();
    }

    /**
     * Appends, then Line.setDialog finds the line already present and skips a second add; along
     * the way it sets the line's position to the list size plus one, so after adding to an empty
     * dialog the size is 1 and the position becomes 2.
     */
    public void addLine(Line line){
        lines.add(line);
        if(line.getDialog() != this){
            line.setDialog(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public int getActorsNotAssigned() {
        return actorsNotAssigned;
    }

    public void setActorsNotAssigned(int actorsNotAssigned) {
        this.actorsNotAssigned = actorsNotAssigned;
    }

    public int getLinesNeededFeadback() {
        return linesNeededFeadback;
    }

    public void setLinesNeededFeadback(int linesNeededFeadback) {
        this.linesNeededFeadback = linesNeededFeadback;
    }

    public int getFinishedLinesCount() {
        return finishedLinesCount;
    }

    public void setFinishedLinesCount(int finishedLinesCount) {
        this.finishedLinesCount = finishedLinesCount;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getPrettyTimeChanged() {
        return prettyTimeChanged;
    }

    public void setPrettyTimeChanged(String prettyTimeChanged) {
        this.prettyTimeChanged = prettyTimeChanged;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(Date lastChanged) {
        this.lastChanged = lastChanged;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public Project getProject() {
        return project;
    }

    /**
     * contains relies on equals, which Dialog does not override, so it checks identity; a null
     * project throws NullPointerException, and moving to another project leaves the dialog in the
     * old project's list.
     */
    public void setProject(Project project) {
        this.project = project;
        if(!project.getDialogs().contains(this)){
            project.getDialogs().add(this);
        }
    }

    public int getImportedId() {
        return importedId;
    }

    public void setImportedId(int importedId) {
        this.importedId = importedId;
    }

    @Override
    public String toString() {
        return "Dialog{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", dateCreated=" + dateCreated +
                ", lastChanged=" + lastChanged +
                ", project=" + (project == null ? null : project.getName()) +
                ", lines=" + lines +
                '}';
    }
}
