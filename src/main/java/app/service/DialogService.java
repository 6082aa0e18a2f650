/*
 * Reads dialogs and derives figures from their lines and recordings: finished-line counts, pending
 * recordings, the characters who speak, and a zip export of recording audio. Most methods load a
 * Dialog through dialogDAO and walk its line list in memory. Here "finished" means a line that is
 * not removed and has at least one recording. Deletion is soft, setting the removed flag and
 * saving, and renaming overwrites the name and saves.
 */
package app.service;

import app.persistence.dao.DAO;
import app.persistence.dao.impl.DialogDAOImpl;
import app.persistence.dao.impl.ProjectDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;
import app.persistence.models.Recording;
import app.persistence.models.State;
import app.persistence.models.UserProjectAssociation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "dialogService")
public class DialogService {
    @Autowired
    ProjectDAOImpl projectDAO;

    @Autowired
    DAO<UserProjectAssociation> projectAssociationDAO;

    @Autowired
    DAO<app.persistence.models.Character> actorDAO;

    @Autowired
    DialogDAOImpl dialogDAO;

    @Autowired
    DAO<Line> lineDAO;

    @Autowired
    UserDAOImpl userDAO;


    /**
     * Builds export/<dialog name>.zip. For each recording of each line it reads the file
     * audio/<url>.wav and stores it under the entry name <url>.wav; with all false only ACCEPTED
     * recordings are included. Returns the zip path relative to the working directory. A missing
     * audio file makes FileInputStream throw, which ends the method with an IOException.
     */
    public String createArchiveWithLines(int dialogId, boolean all) throws IOException {


        Dialog dialog = dialogDAO.readObjectById(dialogId);

        File export = new File("export");

        if (!export.exists()) {
            export.mkdir();
        }

        File dialogDir = new File("export/" + dialog.getName());
        File zipFile = new File(dialogDir.getPath() + ".zip");

        // The dialog name comes from stored data and is joined into a path, so both the folder and
        // the zip must resolve inside export. A name such as "../x" resolves outside and is
        // rejected before anything is created or written.
        if (!isInsideDirectory(export, dialogDir) || !isInsideDirectory(export, zipFile)) {
            throw new IOException("Dialog name does not resolve to a location inside the export folder");
        }

        if (dialogDir.exists()) {
            dialogDir.delete();
            dialogDir.mkdir();
        } else {
            dialogDir.mkdir();
        }

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dialogDir.getPath() + ".zip"))) {

            for (Line line : dialog.getLines()) {

                for (Recording recording : line.getRecordings()) {
                    if (!all && recording.getState() != State.ACCEPTED) {
                        continue;
                    }
                    try (FileInputStream in = new FileInputStream("audio/" + recording.getUrl() + ".wav")) {
                        out.putNextEntry(new ZipEntry(recording.getUrl() + ".wav"));

                        // Transfer bytes from the file to the ZIP file
                        byte[] b = new byte[2048];
                        int count;
                        while ((count = in.read(b)) > 0) {
                            System.out.println();
                            out.write(b, 0, count);
                        }
                        out.flush();
                    }


                }

            }
        }


        return dialogDir.getPath() + ".zip";


    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling such as /srv/export2/a does not pass as inside /srv/export just by sharing the
     * prefix.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public Dialog getDialog(int dialogId) {

        return dialogDAO.readObjectById(dialogId);
    }

    /**
     * Returns the characters speaking in the dialog, characters without a voice actor first.
     */
    public List<app.persistence.models.Character> getActorsInDialog(int dialogId) {
        // The set keeps each character once even when it speaks several lines; lines with no
        // character are skipped.
        Set<app.persistence.models.Character> voiceCharacters = new HashSet<app.persistence.models.Character>();

        Dialog dialog = dialogDAO.readObjectById(dialogId);

        for (Line line : dialog.getLines()) {
            if (line.getCharacter() != null) {
                voiceCharacters.add(line.getCharacter());
            }

        }


        List<app.persistence.models.Character> result = new ArrayList<>(voiceCharacters.size());
        result.addAll(voiceCharacters);
        // Example order: ids 5 (no actor), 2 (has actor), 3 (no actor) sort to 3, 5, 2. Unassigned
        // characters come first, and each group is in ascending id order.
        result.sort(new Comparator<app.persistence.models.Character>() {
            @Override
            public int compare(app.persistence.models.Character o1, app.persistence.models.Character o2) {
                if (o1.getVoiceActor() == null && o2.getVoiceActor() != null) {
                    return -1;
                }

                if (o2.getVoiceActor()==null && o1.getVoiceActor() != null) {
                    return 1;
                }

                return o1.getId() - o2.getId();
            }
        });


        return result;
    }

    /**
     * Stores the finished-line count on each dialog of the project without saving it. For example,
     * a dialog with three live lines, two of them recorded, plus a removed recorded line gets 2.
     */
    public void setFinishedLines(Project project) {
        for (Dialog dialog : project.getDialogs()) {
            int count = 0;
            for (Line l : dialog.getLines()) {
                if (!l.isRemoved() && l.getRecordings().size() > 0) {
                    count++;
                }
            }
            dialog.setFinishedLinesCount(count);
        }

    }

    public int getFinishedLines(Dialog dialog) {
        int count = 0;
        for (Line l : dialog.getLines()) {
            if (!l.isRemoved())
                if (l.getRecordings().size() > 0) {
                    count++;
                }
        }
        dialog.setFinishedLinesCount(count);
        return count;
    }

    /**
     * Walks the character's own lines rather than the dialog's. It keeps non-removed lines of the
     * given dialog that have at least one recording.
     */
    public int getFinishedLinesCount(app.persistence.models.Character character, int dialogId) {
        List<Line> lines = character.getLines();
        int count = 0;
        for (Line line : lines) {
            if(line.isRemoved()) continue;
            if (line.getDialog().getId() == dialogId) {
                if (line.getRecordings().size() > 0) count++;
            }
        }
        return count;
    }

    /**
     * Like getFinishedLinesCount but counts every non-removed line of the character in that
     * dialog, recorded or not.
     */
    public int getAllLinesCountInDialog(app.persistence.models.Character character, int dialogId) {
        List<Line> lines = character.getLines();
        int count = 0;
        for (Line line : lines) {
            if(line.isRemoved()) continue;
            if (line.getDialog().getId() == dialogId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts PENDING recordings, not lines: a live line with two pending takes adds 2. Recordings
     * on removed lines are ignored.
     */
    public int getLinesNeededFeedback(int dialogId) {
        Dialog dialog = dialogDAO.readObjectById(dialogId);
        int count =0;
        for(Line line: dialog.getLines()){
            if(line.isRemoved()) continue;
            List<Recording> recordings = line.getRecordings();
            if (recordings.size() > 0) {
                for(Recording recording:recordings){
                    if(recording.getState()== State.PENDING){
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Soft delete: the dialog row stays and only its removed flag is saved.
     */
    public void deleteDialog(int dialogId){
        Dialog dialog= dialogDAO.readObjectById(dialogId);
        dialog.setRemoved(true);
        dialogDAO.updateObject(dialog);
    }

    public void renameDialog (int dialogId, String dialogName){
        Dialog dialog = dialogDAO.readObjectById(dialogId);
        dialog.setName(dialogName);
        dialogDAO.updateObject(dialog);



    }



}
