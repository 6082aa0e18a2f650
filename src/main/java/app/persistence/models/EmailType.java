/*
 * Email kinds: invitation or ban.
 */
package app.persistence.models;

public enum EmailType {
    INVITE,
    BAN
}
