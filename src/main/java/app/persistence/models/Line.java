/*
 * JPA entity for one line of script text, stored in table line, belonging to a character and a
 * dialog and carrying its recordings. Lines sort by linePosition through compareTo. Setting the
 * dialog without a position appends the line: its position becomes the dialog's current line count
 * plus one. The dialog and character setters and addRecording keep both sides of each link in
 * step, and marking a line as a description drops its character and recordings.
 */
package app.persistence.models;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
@Table(name = "line")
public class Line implements Comparable<Line>, Deletable {

  @Id @GeneratedValue private int id;

  /**
   * TEXT columns keep long text and parentheticals from being held to the default string column
   * length.
   */
  @Column(columnDefinition = "TEXT")
  private String text;

  @Column(columnDefinition = "TEXT")
  private String parenthetical;

  @ManyToOne private Character character;

  @ManyToOne private Dialog dialog;

  private boolean removed;

  private int linePosition;

  /**
   * LazyCollectionOption.FALSE loads recordings together with the line; the Recording side owns
   * the foreign key.
   */
  @LazyCollection(value = LazyCollectionOption.FALSE)
  @OneToMany(mappedBy = "line")
  private List<Recording> recordings = new ArrayList<>();

  private boolean isAccepted;
  private boolean isRecorded;
  private boolean description;

  public Line(String text) {
    this.text = text;
  }

  public Line() {}

  public Line(String text, Dialog dialog) {
    this.text = text;
    setDialog(dialog);
  }

  public Line(String text, Character character) {
    this.text = text;
    setCharacter(character);
  }

  /**
   * The dialog is set before the character, so the position is taken from the dialog's count;
   * either argument being null throws NullPointerException in its setter.
   */
  public Line(String text, Character character, Dialog dialog) {
    this.text = text;
    setDialog(dialog);
    setCharacter(character);
  }

  /**
   * setDialog first assigns count plus one, then the given linePosition overwrites it.
   */
  public Line(String text, Character character, Dialog dialog, int linePosition) {
    this.text = text;
    setDialog(dialog);
    setCharacter(character);
    this.linePosition = linePosition;
  }

  /**
   * Appends, then sets the recording's back reference only when it points elsewhere; adding the
   * same recording twice lists it twice.
   */
  public void addRecording(Recording recording) {
    recordings.add(recording);
    if (recording.getLine() != this) {
      recording.setLine(this);
    }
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

  public Dialog getDialog() {
    return dialog;
  }

  /**
   * With three lines already in the dialog, the position becomes 4 and the line is appended as the
   * fourth; a line already in the list is not added again but its position is still reset to size
   * plus one. dialog must be non-null.
   */
  public void setDialog(Dialog dialog) {
    int dialogLinesCount = dialog.getLines().size();
    linePosition = dialogLinesCount + 1;
    this.dialog = dialog;
    if (!dialog.getLines().contains(this)) {
      dialog.getLines().add(this);
    }
  }

  /**
   * Takes the caller's position as is; nothing checks that another line does not already hold it.
   */
  public void setDialog(Dialog dialog, int linePosition) {
    this.linePosition = linePosition;
    this.dialog = dialog;
    if (!dialog.getLines().contains(this)) {
      dialog.getLines().add(this);
    }
  }

  public int getLinePosition() {
    return linePosition;
  }

  public void setLinePosition(int linePosition) {
    this.linePosition = linePosition;
  }

  public boolean isAccepted() {
    return isAccepted;
  }

  public void setAccepted(boolean accepted) {
    isAccepted = accepted;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Character getCharacter() {
    return character;
  }

  public String getParenthetical() {
    return parenthetical;
  }

  public void setParenthetical(String parenthetical) {
    this.parenthetical = parenthetical;
  }

  /**
   * A null character throws NullPointerException; switching characters leaves the line in the
   * previous character's list.
   */
  public void setCharacter(Character character) {
    this.character = character;
    if (!character.getLines().contains(this)) {
      character.getLines().add(this);
    }
  }

  public List<Recording> getRecordings() {
    return recordings;
  }

  public void setRecordings(List<Recording> recordings) {
    this.recordings = recordings;
  }

  public boolean isRecorded() {
    return isRecorded;
  }

  public void setRecorded(boolean recorded) {
    isRecorded = recorded;
  }

  public boolean isDescription() {
    return description;
  }

  /**
   * true clears the character field and this line's recordings list only; the character's line
   * list and each recording's own line reference are untouched. false just clears the flag.
   */
  public void setDescription(boolean description) {
    if (description) {
      this.character = null;
      this.recordings.clear();
    }
    this.description = description;
  }

  @Override
  public int compareTo(Line o) {
    return getLinePosition() - o.getLinePosition();
  }
}
