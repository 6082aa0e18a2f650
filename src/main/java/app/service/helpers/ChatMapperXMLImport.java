/*
 * Parses the file with the default DOM builder. It first reads the actors into a map keyed by
 * their ID attribute, then walks the entries of each conversation and builds lines that refer to
 * those characters. Nothing is saved here: characters and dialogs are built with the project,
 * lines with their dialog, and the project is the only value returned.
 */
package app.service.helpers;

import app.persistence.models.Character;
import app.persistence.models.Dialog;
import app.persistence.models.Line;
import app.persistence.models.Project;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a Chat Mapper XML export into an unsaved project: each conversation becomes a dialog, each
 * dialogue entry with text a line of it, each actor one character.
 */
public class ChatMapperXMLImport {

    public static Project parse(File file) throws IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Element root = document.getDocumentElement();
        // The project name is the Title attribute of the root element.
        Project project = new Project(root.getAttribute("Title"));

        Map<String, Character> characters = new HashMap<>();
        // getElementsByTagName searches all descendants, so Actor elements anywhere in the
        // document count, not only direct children.
        NodeList actors = root.getElementsByTagName("Actor");
        for (int i = 0; i < actors.getLength(); i++) {
            Element actor = (Element) actors.item(i);
            Character character = new Character(project, field(actor, "Name"));
            // The ID must parse as an integer. A missing or non-numeric ID throws
            // NumberFormatException and stops the import.
            character.setImportedId(Integer.parseInt(actor.getAttribute("ID")));
            // The key is the raw ID string, which is matched later against each entry's Actor
            // field. For example, ID 3 is found by an Actor field whose value is "3".
            characters.put(actor.getAttribute("ID"), character);
        }

        NodeList conversations = root.getElementsByTagName("Conversation");
        for (int i = 0; i < conversations.getLength(); i++) {
            Element conversation = (Element) conversations.item(i);
            Dialog dialog = new Dialog(field(conversation, "Title"), project);
            NodeList entries = conversation.getElementsByTagName("DialogEntry");
            for (int j = 0; j < entries.getLength(); j++) {
                Element entry = (Element) entries.item(j);
                String text = field(entry, "Dialogue Text");
                // Root entries and entries without text make no line, so a conversation that holds
                // only a root entry gives an empty dialog.
                if ("true".equals(entry.getAttribute("IsRoot")) || text == null || text.isEmpty()) {
                    continue;
                }
                // An Actor field that is missing or matches no actor gives null here, and the line
                // is then made without a character.
                Character character = characters.get(field(entry, "Actor"));
                Line line = character == null ? new Line(text, dialog) : new Line(text, character, dialog);
                // A missing Parenthetical field sets null.
                line.setParenthetical(field(entry, "Parenthetical"));
            }
        }
        return project;
    }

    /**
     * The value of the element's own field with this title, or null.
     */
    private static String field(Element element, String title) {
        // Only the element's own direct Fields children are scanned, so a conversation's Title is
        // never taken from one of its nested entries.
        for (Node fields = element.getFirstChild(); fields != null; fields = fields.getNextSibling()) {
            if (!"Fields".equals(fields.getNodeName())) {
                continue;
            }
            NodeList list = ((Element) fields).getElementsByTagName("Field");
            for (int i = 0; i < list.getLength(); i++) {
                Element field = (Element) list.item(i);
                // Expects every Field to have Title and Value children. A Field without a Title
                // makes item(0) null, and this line then throws.
                if (title.equals(field.getElementsByTagName("Title").item(0).getTextContent())) {
                    // The first matching field wins.
                    return field.getElementsByTagName("Value").item(0).getTextContent();
                }
            }
        }
        return null;
    }
}
