/*
 * Kinds of activity: new record, line recorded, line accepted, new comment.
 */
package app.persistence.models;

public enum ActivityType {
    NEW_RECORD,
    LINE_RECORDED,
    LINE_ACCEPTED,
    NEW_COMMENT
}
