/*
 * Drives the dialog endpoints through MockMvc: adding, creating, editing, moving and soft-deleting
 * lines, uploading and playing back takes, changing their states, commenting, assigning voice
 * actors and exporting a zip. The BeforeEach fixture builds a fresh user, project and dialog for
 * each test and keeps their ids as strings. The helpers addLine and call fold those ids into every
 * request as form parameters and send it signed in as the current email with a CSRF token. After
 * each request the test reads the stored state back through the services and DAOs. lines() sorts
 * with Line.compareTo, so every text assertion compares against position order.
 */
package app;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import app.persistence.dao.impl.DialogDAOImpl;
import app.persistence.dao.impl.GenericDAOImpl;
import app.persistence.models.ActivityItem;
import app.persistence.models.Character;
import app.persistence.models.Comment;
import app.persistence.models.DeleteInstance;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Recording;
import app.persistence.models.State;
import app.service.ActorService;
import app.service.ProjectService;
import app.service.RecordingService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each test starts from a dialog of three lines, "One" and "Three" by Hero, "Two" by Villain, added
 * through the dialog page's own form.
 */
class DialogTest extends ControllerTest {

    @Autowired
    ProjectService projectService;

    /**
     * The DAOs read rows back directly, past the controllers, to check what a request stored,
     * flagged or erased.
     */
    @Autowired
    GenericDAOImpl<Line> lineDAO;

    @Autowired
    GenericDAOImpl<Recording> recordingDAO;

    @Autowired
    GenericDAOImpl<Comment> commentDAO;

    @Autowired
    GenericDAOImpl<DeleteInstance> deleteInstanceDAO;

    @Autowired
    GenericDAOImpl<ActivityItem> activityItemDAO;

    @Autowired
    DialogDAOImpl dialogDAO;

    @Autowired
    ActorService actorService;

    @Autowired
    RecordingService recordingService;

    /**
     * The current user's email and the fixture ids, kept as strings ready to pass as request
     * parameters. idsFromAnotherProjectChangeNothing reassigns email and projectId midway, so
     * later calls come from an outsider while dialogId still names the first dialog.
     */
    String email;
    String projectId;
    String dialogId;

    @BeforeEach
    void dialogOfThreeLines() throws Exception {
        email = newUser();
        // Concatenating with the empty string turns the int id into the String that param() takes.
        projectId = "" + newProject(email, "Film").getId();
        mvc.perform(as(email, post("/project/createDialog").param("projectId", projectId).param("name", "Scene")));
        // Reads the dialog id back from the project, taking its first dialog as the one the
        // request above created.
        dialogId = "" + projectService.getProject(Integer.parseInt(projectId)).getDialogs().get(0).getId();
        // The first two lines introduce Hero and Villain by new name. The third reuses Hero
        // through selectedCharacterName, so the dialog has two characters and Hero holds two
        // lines, which dialogPageModel and the actor counts rely on.
        addLine("One", 0, "newCharacterName", "Hero");
        addLine("Two", 1, "newCharacterName", "Villain");
        addLine("Three", 2, "selectedCharacterName", "Hero");
    }

    /**
     * Posts the dialog page's add-line form, with a Referer header as if sent from that page.
     * characterAndMore is read as name, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException on its last name.
     */
    private void addLine(String text, int position, String... characterAndMore) throws Exception {
        MockHttpServletRequestBuilder request = post("/project/dialog/addLine").header("Referer", "/dialog")
                .param("projectId", projectId).param("dialogId", dialogId)
                .param("lineText", text).param("linePosition", "" + position);
        for (int i = 0; i < characterAndMore.length; i += 2) {
            request.param(characterAndMore[i], characterAndMore[i + 1]);
        }
        mvc.perform(as(email, request));
    }

    /**
     * Builds a POST to any path with projectId already set, then the extra params as name, value
     * pairs. It is signed as whatever email holds at call time.
     */
    private MockHttpServletRequestBuilder call(String path, String... params) {
        MockHttpServletRequestBuilder request = post(path).param("projectId", projectId);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return as(email, request);
    }

    /** The dialog's lines in position order. */
    private List<Line> lines() {
        // Sorts the service's list in place into position order before any helper reads it.
        List<Line> lines = projectService.getDialogById(Integer.parseInt(dialogId)).getLines();
        lines.sort(Line::compareTo);
        return lines;
    }

    private Line line(String text) {
        // Takes the first line whose text matches exactly; get() throws NoSuchElementException
        // when none does, so a missing text fails the test at once.
        return lines().stream().filter(line -> line.getText().equals(text)).findFirst().get();
    }

    private List<String> texts() {
        return lines().stream().map(Line::getText).collect(Collectors.toList());
    }

    /**
     * Sends the bytes as the multipart part named file for this line. It returns the response
     * body, which the tests use as the recording's id, e.g. lineId(take-1) for a line's first
     * take.
     */
    private String upload(Line line, byte[] bytes) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "take.wav", "audio/wav", bytes);
        return mvc.perform(as(email, multipart("/uploadRecording").file(file).param("lineId", "" + line.getId())))
                .andReturn().getResponse().getContentAsString();
    }

    /** Sound that does not compress, so an export of one take is over the 1000 bytes it asks for. */
    private static byte[] wav(int seed) {
        // A fixed seed gives the same bytes on every call, so wav(5) can be compared byte for byte
        // with what getAudio plays back.
        byte[] bytes = new byte[4000];
        new java.util.Random(seed).nextBytes(bytes);
        return bytes;
    }

    @Test
    void dialogPageModel() throws Exception {
        // A single pending take on Two is expected to count both as one finished line and as one
        // line still awaiting feedback.
        upload(line("Two"), wav(1));
        var model = mvc.perform(as(email, get("/project/dialog").param("projectId", projectId).param("dialogId", dialogId)))
                .andExpect(view().name("dialog"))
                .andExpect(model().attribute("finishedLines", 1))
                .andExpect(model().attribute("linesNeededFeedback", 1))
                .andExpect(content().string(containsString("/project/getAudio?id=")))
                .andReturn().getModelAndView().getModel();

        Dialog dialog = (Dialog) model.get("dialog");
        assertEquals(List.of("One", "Two", "Three"), dialog.getLines().stream().map(Line::getText).collect(Collectors.toList()));
        // Characters come in Hero, Villain order. Hero speaks One and Three, so his total is 2.
        // Villain's only line has the uploaded take, so his finished count is 1.
        List<Character> actors = (List<Character>) model.get("actors");
        assertEquals(List.of("Hero", "Villain"), actors.stream().map(Character::getName).collect(Collectors.toList()));
        assertEquals(2, actors.get(0).getAllLines());
        assertEquals(1, actors.get(1).getFinishedLinesCount());
        // Neither character has a voice actor yet, so both count as unassigned.
        assertEquals(2, dialog.getActorsNotAssigned());
    }

    @Test
    void addLineAtStartInTheMiddleAndAsDescription() throws Exception {
        // Each insertion shifts later lines down. Zero at 0 gives Zero, One, Two, Three. Half at 2
        // gives Zero, One, Half, Two, Three. The description at 1 then lands after Zero, leaving
        // six lines renumbered 0 to 5 with no gaps.
        addLine("Zero", 0, "selectedCharacterName", "Hero");
        addLine("Half", 2, "selectedCharacterName", "Villain");
        addLine("Rain falls", 1, "selectedCharacterName", "Hero", "new-line-is-description", "true");

        assertEquals(List.of("Zero", "Rain falls", "One", "Half", "Two", "Three"), texts());
        assertEquals(List.of(0, 1, 2, 3, 4, 5), lines().stream().map(Line::getLinePosition).collect(Collectors.toList()));
        Line description = line("Rain falls");
        // A line flagged as a description keeps no character even though Hero was selected.
        assertTrue(description.isDescription());
        assertNull(description.getCharacter());
    }

    @Test
    void createLineForKnownAndUnknownRole() throws Exception {
        // createLine answers with the new line's id as the body. Inserting at 1 pushes Two and
        // Three down one place each.
        String id = mvc.perform(call("/project/dialog/createLine", "dialogId", dialogId, "roleName", "Villain", "text", "Four", "linePosition", "1"))
                .andReturn().getResponse().getContentAsString();
        assertEquals("Villain", lineDAO.readObjectById(Integer.parseInt(id), Line.class).getCharacter().getName());
        assertEquals(List.of("One", "Four", "Two", "Three"), texts());
        assertEquals(List.of(0, 1, 2, 3), lines().stream().map(Line::getLinePosition).collect(Collectors.toList()));

        // A role name the project does not have is refused with -1 and adds no line.
        mvc.perform(call("/project/dialog/createLine", "dialogId", dialogId, "roleName", "Nobody", "text", "Five", "linePosition", "0"))
                .andExpect(content().string("-1"));
        assertEquals(4, lines().size());
    }

    @Test
    void editAndMoveLines() throws Exception {
        mvc.perform(call("/project/dialog/editLine", "lineId", "" + line("Two").getId(), "newText", "Deux"));
        assertEquals(List.of("One", "Deux", "Three"), texts());

        // impact is the step to move by. After the edit the order is One, Deux, Three. +1 moves
        // One after Deux, and -1 then moves Three before One, while positions stay 0, 1, 2.
        mvc.perform(call("/project/dialog/moveLine", "dialogId", dialogId, "lineId", "" + line("One").getId(), "impact", "1"));
        assertEquals(List.of("Deux", "One", "Three"), texts());
        mvc.perform(call("/project/dialog/moveLine", "dialogId", dialogId, "lineId", "" + line("Three").getId(), "impact", "-1"));
        assertEquals(List.of("Deux", "Three", "One"), texts());
        assertEquals(List.of(0, 1, 2), lines().stream().map(Line::getLinePosition).collect(Collectors.toList()));
    }

    @Test
    void deleteLineThenUndo() throws Exception {
        // A take with a comment gives the delete a recording and a comment to cascade to.
        String url = upload(line("One"), wav(1));
        mvc.perform(call("/project/dialog/addComment", "recordingUrl", url, "commentBody", "Louder"));
        Line one = line("One");

        // Deleting the line only flags it, its recording and its comment as removed. A
        // DeleteInstance keyed by id and type name is stored for each of the three.
        mvc.perform(call("/project/dialog/deleteLine", "lineId", "" + one.getId()));
        // Reads the line again to see the stored state after the request.
        one = line("One");
        Recording recording = one.getRecordings().get(0);
        assertTrue(one.isRemoved() && recording.isRemoved() && recording.getComments().get(0).isRemoved());
        assertNotNull(deleteInstanceDAO.readObjectByObjectId(one.getId(), "Line"));
        assertNotNull(deleteInstanceDAO.readObjectByObjectId(recording.getId(), "Recording"));
        assertNotNull(deleteInstanceDAO.readObjectByObjectId(recording.getComments().get(0).getId(), "Comment"));

        // Undo clears all three flags and drops the three DeleteInstance records.
        mvc.perform(call("/project/dialog/undoDeleteLine", "lineId", "" + one.getId()));
        one = line("One");
        recording = one.getRecordings().get(0);
        assertFalse(one.isRemoved() || recording.isRemoved() || recording.getComments().get(0).isRemoved());
        assertNull(deleteInstanceDAO.readObjectByObjectId(one.getId(), "Line"));
        assertNull(deleteInstanceDAO.readObjectByObjectId(recording.getId(), "Recording"));
        assertNull(deleteInstanceDAO.readObjectByObjectId(recording.getComments().get(0).getId(), "Comment"));
    }

    @Test
    void assignAndRemoveVoiceActor() throws Exception {
        String actor = newUser();
        int heroId = line("One").getCharacter().getId();

        // Assigning takes the character id and a registered user's email. An email with no stored
        // user leaves the earlier actor in place.
        mvc.perform(call("/project/dialog/assignActor", "actorId", "" + heroId, "userEmail", actor));
        assertEquals(actor, line("One").getCharacter().getVoiceActor().getEmail());
        mvc.perform(call("/project/dialog/assignActor", "actorId", "" + heroId, "userEmail", newEmail()));
        assertEquals(actor, line("One").getCharacter().getVoiceActor().getEmail());

        mvc.perform(call("/project/dialog/removeActor", "actorId", "" + heroId));
        assertNull(line("One").getCharacter().getVoiceActor());
    }

    @Test
    void uploadThenPlayBack() throws Exception {
        Line two = line("Two");
        // Take numbers count up per line: the first upload is named lineId(take-1) and the second
        // lineId(take-2).
        assertEquals(two.getId() + "(take-1)", upload(two, wav(3)));
        String url = upload(two, wav(5));
        assertEquals(two.getId() + "(take-2)", url);

        // getAudio serves the second take's stored bytes unchanged, and the new take starts
        // PENDING.
        byte[] played = mvc.perform(as(email, get("/project/getAudio").param("id", url))).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(wav(5), played);
        assertEquals(State.PENDING, line("Two").getRecordings().get(1).getState());
    }

    @Test
    void acceptDeclineAndDeleteRecordingWithItsComments() throws Exception {
        String first = upload(line("One"), wav(1));
        String second = upload(line("One"), wav(2));
        mvc.perform(call("/project/dialog/addComment", "recordingUrl", second, "commentBody", "Noise"));

        // The state is sent by its enum name.
        mvc.perform(call("/project/dialog/changeRecordingState", "audioFilePath", first, "state", "ACCEPTED"));
        mvc.perform(call("/project/dialog/changeRecordingState", "audioFilePath", second, "state", "DECLINED"));
        List<Recording> recordings = line("One").getRecordings();
        assertEquals(List.of(State.ACCEPTED, State.DECLINED), recordings.stream().map(Recording::getState).collect(Collectors.toList()));

        int commentId = recordings.get(1).getComments().get(0).getId();
        // Unlike deleteLine, deleting a recording erases its row and its comment outright and
        // leaves the line's other take.
        mvc.perform(call("/project/dialog/deleteRecording", "audioFilePath", second))
                .andExpect(status().isOk());
        assertEquals(List.of(first), line("One").getRecordings().stream().map(Recording::getUrl).collect(Collectors.toList()));
        assertNull(recordingDAO.readObjectById(recordings.get(1).getId(), Recording.class));
        assertFalse(commentDAO.isObjectInDatabase(commentId, Comment.class));
    }

    @Test
    void newTakeAfterADeletedOneKeepsTheOthers() throws Exception {
        String first = upload(line("One"), wav(1));
        String second = upload(line("One"), wav(2));
        // After take 1 is deleted the line holds only take 2. The next upload must neither reuse
        // take 2's name nor overwrite its audio.
        mvc.perform(call("/project/dialog/deleteRecording", "audioFilePath", first));

        String third = upload(line("One"), wav(3));
        assertNotEquals(second, third);
        assertArrayEquals(wav(2), mvc.perform(as(email, get("/project/getAudio").param("id", second))).andReturn().getResponse().getContentAsByteArray());
        // An unknown path yields false rather than an exception.
        assertFalse(recordingService.deleteRecording("nothing"));
    }

    @Test
    void addAndDeleteComment() throws Exception {
        String url = upload(line("One"), wav(1));
        // Counts activity items first, so the assertion below checks that one comment logs exactly
        // one new item.
        int activities = activityItemDAO.getAllObjects(ActivityItem.class).size();

        String json = mvc.perform(call("/project/dialog/addComment", "recordingUrl", url, "commentBody", "Slower"))
                .andReturn().getResponse().getContentAsString();
        Comment comment = line("One").getRecordings().get(0).getComments().get(0);
        assertEquals("Slower", comment.getBody());
        assertEquals(email, comment.getAutor().getEmail());
        // The JSON response carries the new comment's id under commentId.
        assertTrue(json.contains("\"commentId\":" + comment.getId()));
        assertEquals(activities + 1, activityItemDAO.getAllObjects(ActivityItem.class).size());

        mvc.perform(call("/project/dialog/deleteComment", "commentId", "" + comment.getId()));
        assertTrue(line("One").getRecordings().get(0).getComments().isEmpty());
    }

    @Test
    void exportAcceptedOrAllRecordings() throws Exception {
        // Only the first take is accepted. The export with exportAll false is expected to hold
        // just that take, and with true also the pending one, each named by its recording id plus
        // .wav.
        String accepted = upload(line("One"), wav(1));
        String pending = upload(line("Three"), wav(2));
        mvc.perform(call("/project/dialog/changeRecordingState", "audioFilePath", accepted, "state", "ACCEPTED"));

        assertEquals(List.of(accepted + ".wav"), zipEntries(false));
        assertEquals(List.of(accepted + ".wav", pending + ".wav"), zipEntries(true));
    }

    @Test
    void idsFromAnotherProjectChangeNothing() throws Exception {
        // Keeps the first dialog's ids but switches email and projectId to a fresh user's own
        // project. Each call below therefore names the first dialog's objects under a project the
        // new user directs.
        String url = upload(line("One"), wav(1));
        mvc.perform(call("/project/dialog/addComment", "recordingUrl", url, "commentBody", "Mine"));
        int commentId = line("One").getRecordings().get(0).getComments().get(0).getId();
        email = newUser();
        projectId = "" + newProject(email, "Other").getId();

        // Only deleteRecording's status is checked; the assertions afterwards show that every
        // other request left the first user's data unchanged.
        mvc.perform(call("/project/dialog/editLine", "lineId", "" + line("Two").getId(), "newText", "Changed"));
        mvc.perform(call("/project/dialog/deleteLine", "lineId", "" + line("Three").getId()));
        mvc.perform(call("/project/dialog/renameDialog", "dialogId", dialogId, "dialogName", "Renamed"));
        mvc.perform(call("/project/dialog/deleteComment", "commentId", "" + commentId));
        mvc.perform(call("/project/dialog/addComment", "recordingUrl", url, "commentBody", "Theirs"));
        mvc.perform(call("/project/dialog/moveLine", "dialogId", dialogId, "lineId", "" + line("One").getId(), "impact", "1"));
        mvc.perform(call("/project/dialog/assignActor", "actorId", "" + line("One").getCharacter().getId(), "userEmail", email));
        mvc.perform(call("/project/dialog/changeRecordingState", "audioFilePath", url, "state", "DECLINED"));
        mvc.perform(call("/project/dialog/deleteRecording", "audioFilePath", url)).andExpect(status().isForbidden());
        mvc.perform(as(email, get("/project/deleteDialog").param("projectId", projectId).param("dialogId", dialogId)));
        // The outsider's export of the first dialog answers with an empty body.
        mvc.perform(as(email, get("/project/dialog/export").param("projectId", projectId).param("dialogId", dialogId).param("exportAll", "true")))
                .andExpect(content().bytes(new byte[0]));
        // line() still reads the first dialog, so this upload aims at the first user's line Two.
        upload(line("Two"), wav(2));

        // Name, line order, removal flags, the unassigned character and the single pending take
        // with its one comment all stay as the first user left them.
        Dialog dialog = projectService.getDialogById(Integer.parseInt(dialogId));
        assertEquals("Scene", dialog.getName());
        assertFalse(dialog.isRemoved() || line("Three").isRemoved());
        assertEquals(List.of("One", "Two", "Three"), texts());
        assertTrue(line("Two").getRecordings().isEmpty());
        assertNull(line("One").getCharacter().getVoiceActor());
        Recording recording = line("One").getRecordings().get(0);
        assertEquals(State.PENDING, recording.getState());
        assertEquals(1, recording.getComments().size());
    }

    @Test
    void actorCountsAndDeletingADialogKeepsItsProject() throws Exception {
        // Hero speaks two lines and neither has a take yet.
        int heroId = line("One").getCharacter().getId();
        assertEquals(2, actorService.getActorsLinesCount(heroId));
        assertEquals(0, actorService.getActorsFinishedLinesCount(heroId));

        // call adds projectId, so this creates a second dialog in the same project.
        mvc.perform(call("/project/createDialog", "name", "Empty"));
        Dialog empty = projectService.getProject(Integer.parseInt(projectId)).getDialogs().stream()
                .filter(dialog -> dialog.getName().equals("Empty")).findFirst().get();
        // Deleting through the DAO removes the empty dialog while its project stays, with only
        // Scene left.
        dialogDAO.deleteObject(empty.getId());
        assertEquals(List.of("Scene"), projectService.getProject(Integer.parseInt(projectId)).getDialogs().stream()
                .map(Dialog::getName).collect(Collectors.toList()));
    }

    private List<String> zipEntries(boolean exportAll) throws Exception {
        // "" + exportAll sends the literal true or false.
        byte[] zip = mvc.perform(as(email, get("/project/dialog/export").param("projectId", projectId)
                .param("dialogId", dialogId).param("exportAll", "" + exportAll))).andReturn().getResponse().getContentAsByteArray();
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // Sorting gives a fixed order, matching the sorted lists the export test expects.
        names.sort(String::compareTo);
        return names;
    }
}
