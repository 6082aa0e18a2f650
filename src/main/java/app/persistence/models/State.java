/*
 * Three states: accepted, pending or declined.
 */
package app.persistence.models;

public enum State {
    ACCEPTED,
    PENDING,
    DECLINED
}
