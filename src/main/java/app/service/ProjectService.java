/*
 * Creates and edits projects and what they contain (dialogs, characters, lines and user
 * memberships) and answers the membership and ownership checks used to decide access. Each change
 * persists the new entity through its DAO first, then adds it to the parent's in-memory list and
 * saves the parent. Roles come from UserProjectAssociation rows. ChatMapper XML import parses a
 * whole project and then persists it top down. Project deletion is soft.
 */
package app.service;

import app.persistence.dao.DAO;
import app.persistence.dao.impl.DialogDAOImpl;
import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.dao.impl.ProjectDAOImpl;
import app.persistence.dao.impl.UserDAOImpl;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;
import app.persistence.models.Recording;
import app.persistence.models.UserEntity;
import app.persistence.models.UserProjectAssociation;
import app.persistence.models.formModels.CreateLineForm;
import app.service.helpers.ChatMapperXMLImport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service(value = "projectService")
public class ProjectService {

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    ProjectDAOImpl projectDAO;

    @Autowired
    GenericDAOImpl<UserProjectAssociation> projectAssociationDAO;

    @Autowired
    GenericDAOImpl<app.persistence.models.Character> actorDAO;


    @Autowired
    DialogDAOImpl dialogDAO;

    @Autowired
    DAO<Line> lineDAO;

    @Autowired
    UserDAOImpl userDAO;

    @Autowired
    GenericDAOImpl genericDAO;

    @Autowired
    DialogService dialogService;


    /**
     * The association is built after createObject, and that is when project.getId() is read; the
     * creator is linked as DIRECTOR.
     */
    public void createProject(String email, String name) {
        UserEntity user = userDAO.readObjectByEmail(email);
        Project project = new Project(name);
        projectDAO.createObject(project);
        UserProjectAssociation userProjectAssociation = new UserProjectAssociation(user.getId(), project.getId(), UserProjectAssociation.UserRole.DIRECTOR, user, project);
        projectAssociationDAO.createObject(userProjectAssociation);
    }


    /**
     * This overload links the user found by email as DIRECTOR, while the UserEntity overload below
     * links as VOICE_ACTOR.
     */
    public void connectUserToProject(String email, Project project) {
        UserEntity user = userDAO.readObjectByEmail(email);
        UserProjectAssociation userProjectAssociation = new UserProjectAssociation(user.getId(), project.getId(), UserProjectAssociation.UserRole.DIRECTOR, user, project);
        projectAssociationDAO.createObject(userProjectAssociation);

    }

    public void connectUserToProject(UserEntity user, Project project) {
        UserProjectAssociation userProjectAssociation = new UserProjectAssociation(user.getId(), project.getId(), UserProjectAssociation.UserRole.VOICE_ACTOR, user, project);
        projectAssociationDAO.createObject(userProjectAssociation);

    }

    /**
     * True when the user has an association with the project in any role; the role itself is not
     * checked.
     */
    public boolean isUserAllowed(String email, int projectId) {
        UserEntity userEntity = userDAO.readObjectByEmail(email);
        for (UserProjectAssociation userProjectAssociation : userEntity.getProjects()) {
            if (userProjectAssociation.getProject().getId() == projectId) {
                return true;
            }
        }

        return false;
    }

    /**
     * An unknown dialog id gives false rather than an exception.
     */
    public boolean isDialogInProject(int dialogId, int projectId) {
        Dialog dialog = dialogDAO.readObjectById(dialogId);
        return dialog != null && dialog.getProject().getId() == projectId;
    }

    public boolean isLineInProject(Line line, int projectId) {
        return line != null && line.getDialog().getProject().getId() == projectId;
    }

    public boolean isRecordingInProject(Recording recording, int projectId) {
        return recording != null && isLineInProject(recording.getLine(), projectId);
    }


    /**
     * Returns the role from the first association for the project, or null when the user has none.
     */
    public UserProjectAssociation.UserRole getUserRoleInProject(String email, int projectId) {
        UserEntity userEntity = userDAO.readObjectByEmail(email);
        for (UserProjectAssociation userProjectAssociation : userEntity.getProjects()) {
            if (userProjectAssociation.getProject().getId() == projectId) {
                return userProjectAssociation.getUserRole();
            }
        }

        return null;
    }

    /**
     * Returns false only when the project does not exist. The character is created either way. If
     * no user has the given email, the character stays unassigned and the method still returns
     * true.
     */
    public boolean createRole(int projectId, String roleName, String voiceActorEmail) {
        Project project = projectDAO.readObjectById(projectId);
        if (project != null) {
            app.persistence.models.Character character = createCharacter(projectId, roleName);
            UserEntity user = userDAO.readObjectByEmail(voiceActorEmail);

            if (user == null) {
                return true;
            } else {
                character.setVoiceActor(user);
                actorDAO.updateObject(character);
                return true;
            }

        }

        return false;
    }

    public void addDialogToProject(Dialog dialog, Project project) {

        List<Dialog> dialogs = project.getDialogs();
        dialogs.add(dialog);
        project.setDialogs(dialogs);

        projectDAO.updateObject(project);
    }

    public boolean createDialog(int projectId, String dialogName) {

        Project project = projectDAO.readObjectById(projectId);

        if (project != null) {
            Dialog dialog = new Dialog(dialogName, project);
            dialogDAO.createObject(dialog);

            addDialogToProject(dialog, project);
            return true;
        }
        return false;
    }

    public Dialog getDialogById(int dialogId) {
        return dialogDAO.readObjectById(dialogId);

    }

    /**
     * Finds the character by exact name among those already speaking in the dialog, as returned by
     * getActorsInDialog, and a later match replaces an earlier one. A character with no line in
     * this dialog yet is not found, and -1 is returned.
     */
    public int addLine(Dialog dialog, CreateLineForm form) {
        List<app.persistence.models.Character> actorsInDialog = dialogService.getActorsInDialog(dialog.getId());
        app.persistence.models.Character character = null;
        for (app.persistence.models.Character r : actorsInDialog) {
            if (r.getName().equals(form.getRoleName())) {
                character = r;
            }

        }

        if (character != null) {
            Line line = new Line(form.getText(), character, dialog, form.getLinePosition());
            List<Line> lines = dialog.getLines();
            lines.remove(line);
            lines.sort(Line::compareTo);
            line = lineDAO.createObject(line);

            //set linePosition
            lines.add(form.getLinePosition(), line);

            for (int i = form.getLinePosition() + 1; i < lines.size(); i++) {
                Line l = lines.get(i);
                l.setLinePosition(l.getLinePosition() + 1);
                lineDAO.updateObject(l);
            }


            dialog.setLines(lines);
            dialogDAO.updateObject(dialog);

            return line.getId();
        }
        return -1;
    }


    /**
     * Counts characters with no voice actor among those that speak in the project's dialogs. The
     * null check is needed because getAllActorsFromDB can contain null for lines without a
     * character.
     */
    public int getActorsNotAssigned(Project project) {
        List<app.persistence.models.Character> allActorsFromDB = getAllActorsFromDB(project.getId());
        int actorsNotAssignedCount = 0;
        for (app.persistence.models.Character character : allActorsFromDB) {
            if (character == null) continue;
            if (character.getVoiceActor() == null) actorsNotAssignedCount++;
        }
        return actorsNotAssignedCount;
    }

    /**
     * Persists the parsed project first, then each dialog, then for each line its character and
     * the line itself, so every line is created after its dialog and character. Characters are
     * deduplicated by imported id, so a character shared by many lines is created and added to the
     * project's list only once.
     */
    public Project importProjectFromChatMapper(File file) throws IOException, SAXException, ParserConfigurationException {
        Project project = ChatMapperXMLImport.parse(file);


        HashMap<Integer, app.persistence.models.Character> charactersMap = new HashMap<>();

        projectDAO.createObject(project);

        for (Dialog dialog : project.getDialogs()) {
            dialogDAO.createObject(dialog);
            for (Line line : dialog.getLines()) {

                app.persistence.models.Character character = line.getCharacter();
                if (character != null && !charactersMap.containsKey(character.getImportedId())) {

                    charactersMap.put(character.getImportedId(), character);
                    actorDAO.createObject(character);

                    List<app.persistence.models.Character> characters = project.getCharacters();
                    if (!characters.contains(character)) {
                        characters.add(character);
                        project.setCharacters(characters);
                    }
                }
                lineDAO.createObject(line);
            }


        }
        return project;
    }
    public Project getProject(int id) {
        return projectDAO.readObjectById(id);
    }

    /**
     * Collects the distinct characters of all lines in all the project's dialogs, in no fixed
     * order. A line with no character adds null to the set, at most once. Characters that speak no
     * line are not included.
     */
    public List<app.persistence.models.Character> getAllActorsFromDB(int projectId) {
        Set<app.persistence.models.Character> voiceCharacters = new HashSet<app.persistence.models.Character>();

        Project project = projectDAO.readObjectById(projectId);
        for (Dialog dialog : project.getDialogs()) {
            for (Line line : dialog.getLines()) {
                voiceCharacters.add(line.getCharacter());
            }
        }
        List<app.persistence.models.Character> result = new ArrayList<>(voiceCharacters.size());
        result.addAll(voiceCharacters);
        return result;
    }

    /**
     * Soft delete: only the removed flag is set and saved.
     */
    public void deleteProject(int id) {

            Project project = projectDAO.readObjectById(id);
            project.setRemoved(true);
            projectDAO.updateObject(project);

    }

    public void renameProject(int projectId,String projectName){
        Project project = projectDAO.readObjectById(projectId);
        project.setName(projectName);
        projectDAO.updateObject(project);
    }

    /**
     * Persists a new character for the project, appends it to the project's character list and
     * saves the project. createRole then uses the returned character for voice actor assignment.
     */
    public app.persistence.models.Character createCharacter(int projectId, String characterName) {
        Project project = projectDAO.readObjectById(projectId);
        app.persistence.models.Character character = new app.persistence.models.Character(project, characterName);
        actorDAO.createObject(character);

        List<app.persistence.models.Character> characters = project.getCharacters();
        characters.add(character);
        project.setCharacters(characters);

        projectDAO.updateObject(project);
        return character;
    }

}
