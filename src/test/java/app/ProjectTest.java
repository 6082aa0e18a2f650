/*
 * Drives the project-level endpoints through MockMvc, using ControllerTest's signed-in helpers.
 * The tests cover creating, importing, renaming and deleting projects, building dialogs,
 * characters and roles, inviting users by mail, and checking page models and access. Each test
 * makes its own users and project, then reads the results back through ProjectService or the user
 * DAO rather than relying on the responses. Invitation mail is read from the GreenMail server that
 * ControllerTest registers.
 */
package app;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import app.persistence.models.Character;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;
import app.persistence.models.UserEntity;
import app.persistence.models.UserProjectAssociation;
import app.service.ProjectService;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

class ProjectTest extends ControllerTest {

    @Autowired
    ProjectService projectService;

    /**
     * Maps a list to its names, casting anything that is not a Dialog to Character, so any other
     * element type throws ClassCastException. Sorting makes the comparisons independent of stored
     * order.
     */
    private static List<String> names(List<?> items) {
        return items.stream().map(item -> item instanceof Dialog ? ((Dialog) item).getName() : ((Character) item).getName())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void createdProjectIsDirectedByItsCreatorAndShownOnHome() throws Exception {
        String email = newUser();
        Project project = newProject(email, "Lighthouse");

        assertEquals("Lighthouse", project.getName());
        // The creator is expected to hold the DIRECTOR role and see a link of the form
        // /project?id= on the home page.
        assertEquals(UserProjectAssociation.UserRole.DIRECTOR, projectService.getUserRoleInProject(email, project.getId()));
        mvc.perform(as(email, get("/home"))).andExpect(view().name("home"))
                .andExpect(content().string(containsString("/project?id=" + project.getId())));
    }

    @Test
    void importChatMapperProject() throws Exception {
        String email = newUser();
        // The XML resource is sent as the projectFile part, and a successful import redirects to
        // main.
        MockMultipartFile file = new MockMultipartFile("projectFile", "harbour.xml", "text/xml",
                getClass().getResourceAsStream("/chatmapper.xml"));

        mvc.perform(as(email, multipart("/importProject").file(file))).andExpect(redirectedUrl("main"));

        // A fresh user has no other projects, so the first association is the imported one.
        UserProjectAssociation association = userDAO.readObjectByEmail(email).getProjects().get(0);
        assertEquals(UserProjectAssociation.UserRole.DIRECTOR, association.getUserRole());
        Project project = projectService.getProject(association.getProject().getId());
        assertEquals("Harbour", project.getName());
        assertEquals(List.of("Arrival", "Supper"), names(project.getDialogs()));
        assertEquals(List.of("Captain", "Cook", "Sailor"), names(project.getCharacters()));
        Dialog arrival = project.getDialogs().stream().filter(d -> d.getName().equals("Arrival")).findFirst().get();
        // Sorts the lines into Line.compareTo order before comparing their texts.
        arrival.getLines().sort(Line::compareTo);
        assertEquals(List.of("Drop the anchor.", "Aye, captain."), arrival.getLines().stream().map(Line::getText).collect(Collectors.toList()));
        assertEquals("Captain", arrival.getLines().get(0).getCharacter().getName());
        // The first line's character and parenthetical are expected to come through from the file.
        assertEquals("shouting", arrival.getLines().get(0).getParenthetical());
        // Captain's line count covers the whole project, not just Arrival.
        assertEquals(2, project.getCharacters().stream().filter(c -> c.getName().equals("Captain")).findFirst().get().getLines().size());
    }

    @Test
    void renameAndDeleteProject() throws Exception {
        String email = newUser();
        Project project = newProject(email, "Draft");

        // Renaming redirects to /home, while deleting by GET redirects to home without a slash.
        mvc.perform(as(email, post("/project/renameProject").param("projectId", "" + project.getId()).param("projectName", "Final")))
                .andExpect(redirectedUrl("/home"));
        assertEquals("Final", projectService.getProject(project.getId()).getName());

        mvc.perform(as(email, get("/deleteProject").param("projectId", "" + project.getId()))).andExpect(redirectedUrl("home"));
        // Deleting only flags the project removed, and the home page then drops its link.
        assertTrue(projectService.getProject(project.getId()).isRemoved());
        mvc.perform(as(email, get("/home"))).andExpect(content().string(not(containsString("/project?id=" + project.getId()))));
    }

    @Test
    void projectPageCountsAndAccessDeniedForOutsider() throws Exception {
        String email = newUser();
        Project project = newProject(email, "Counts");
        // The dialog is made through the service. One line by a new character, Hero, is then added
        // through the form.
        projectService.createDialog(project.getId(), "Scene");
        int dialogId = projectService.getProject(project.getId()).getDialogs().get(0).getId();
        mvc.perform(as(email, post("/project/dialog/addLine").header("Referer", "/")
                .param("projectId", "" + project.getId()).param("dialogId", "" + dialogId)
                .param("lineText", "Hello").param("linePosition", "0").param("newCharacterName", "Hero")));

        // The project page's model holds the project. Its single dialog has one line, one
        // unassigned character and no finished lines.
        Project shown = (Project) mvc.perform(as(email, get("/project").param("id", "" + project.getId())))
                .andExpect(view().name("project")).andExpect(model().attributeExists("userName"))
                .andReturn().getModelAndView().getModel().get("project");
        Dialog dialog = shown.getDialogs().get(0);
        assertEquals(1, dialog.getActorsNotAssigned());
        assertEquals(0, dialog.getFinishedLinesCount());
        assertEquals(1, dialog.getLines().size());

        // A user outside the project gets the access-denied view.
        mvc.perform(as(newUser(), get("/project").param("id", "" + project.getId()))).andExpect(view().name("errors/accessDenied"));
    }

    @Test
    void inviteKnownUserNewUserAndEmptyEmail() throws Exception {
        String email = newUser();
        int projectId = newProject(email, "Cast").getId();
        String known = newUser();
        String unknown = newEmail();

        // Inviting a registered user redirects back to the project.
        mvc.perform(as(email, get("/project/inviteUser").param("email", known).param("projectId", "" + projectId)))
                .andExpect(redirectedUrl("/project?id=" + projectId));
        mvc.perform(as(email, get("/project/inviteUser").param("email", unknown).param("projectId", "" + projectId)));
        // The empty email is expected to send nothing, so two messages arrive in total. The
        // unknown address is expected to get a stored user whose reset token its mail carries.
        mvc.perform(as(email, get("/project/inviteUser").param("email", "").param("projectId", "" + projectId)));

        assertEquals(UserProjectAssociation.UserRole.VOICE_ACTOR, projectService.getUserRoleInProject(known, projectId));
        assertEquals(UserProjectAssociation.UserRole.VOICE_ACTOR, projectService.getUserRoleInProject(unknown, projectId));
        assertEquals(2, greenMail.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain(known)[0]).contains("/project?id=" + projectId));
        UserEntity invited = userDAO.readObjectByEmail(unknown);
        assertTrue(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain(unknown)[0]).contains("token=" + invited.getResetToken()));
        // Inviting the same known user a second time returns false.
        assertFalse(userService.inviteUser(email, known, projectId));
    }

    @Test
    void createRoleWithAndWithoutKnownVoiceActorAndCharacter() throws Exception {
        String email = newUser();
        String actor = newUser();
        int projectId = newProject(email, "Roles").getId();

        // createRole links the voice actor only when the email belongs to a registered user.
        // Ghost's unknown email leaves it unvoiced, and createCharacter makes Horse without one.
        mvc.perform(as(email, post("/project/createRole").param("projectId", "" + projectId)
                .param("name", "Knight").param("voiceActorEmail", actor))).andExpect(redirectedUrl("/project?id=" + projectId));
        mvc.perform(as(email, post("/project/createRole").param("projectId", "" + projectId)
                .param("name", "Ghost").param("voiceActorEmail", newEmail())));
        mvc.perform(as(email, post("/project/createCharacter").param("projectId", "" + projectId).param("characterName", "Horse")))
                .andExpect(redirectedUrl("/project?id=" + projectId));

        List<Character> characters = projectService.getProject(projectId).getCharacters();
        assertEquals(List.of("Ghost", "Horse", "Knight"), names(characters));
        for (Character character : characters) {
            // The expected email is the actor's for Knight and null for every other character.
            assertEquals(character.getName().equals("Knight") ? actor : null,
                    character.getVoiceActor() == null ? null : character.getVoiceActor().getEmail());
        }
    }

    @Test
    void createRenameAndDeleteDialog() throws Exception {
        String email = newUser();
        int projectId = newProject(email, "Dialogs").getId();

        mvc.perform(as(email, post("/project/createDialog").param("projectId", "" + projectId).param("name", "Intro")))
                .andExpect(redirectedUrl("/project?id=" + projectId));
        int dialogId = projectService.getProject(projectId).getDialogs().get(0).getId();
        // With dialog=true, the rename redirects to that dialog's page.
        mvc.perform(as(email, post("/project/dialog/renameDialog").param("projectId", "" + projectId)
                .param("dialogId", "" + dialogId).param("dialogName", "Outro").param("dialog", "true")))
                .andExpect(redirectedUrl("/project/dialog?projectId=" + projectId + "&dialogId=" + dialogId));
        assertEquals("Outro", projectService.getDialogById(dialogId).getName());
        mvc.perform(as(email, get("/project").param("id", "" + projectId))).andExpect(content().string(containsString("Outro")));

        // Deleting only flags the dialog removed, and the project page then no longer shows its
        // name.
        mvc.perform(as(email, get("/project/deleteDialog").param("projectId", "" + projectId).param("dialogId", "" + dialogId)))
                .andExpect(redirectedUrl("/project?id=" + projectId));
        assertTrue(projectService.getDialogById(dialogId).isRemoved());
        mvc.perform(as(email, get("/project").param("id", "" + projectId))).andExpect(content().string(not(containsString("Outro"))));
        // The dialogs view renders for a request that names the project.
        mvc.perform(as(email, get("/dialogs").param("name", "Dialogs"))).andExpect(view().name("dialogs"));
    }
}
