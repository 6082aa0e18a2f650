/*
 * Lets DeleteInstance record any entity by its int id.
 */
package app.persistence.models;

public interface Deletable {
	public int getId();
}
