/*
 * Generic persistence contract for one entity type: create, read by id or username, update,
 * delete, list all, and check existence by id.
 */
package app.persistence.dao;

import java.util.Collection;

public interface DAO<T> {
    T createObject(T t);
    T readObjectById(int id, Class<T> objectClass);
    T readObjectByUsername(String username, Class<T> objectClass);
    boolean updateObject(T t);
    boolean deleteObject(int id, Class<T> objectClass);
    Collection<T> getAllObjects(Class<T> objectClass);
    boolean isObjectInDatabase(int id, Class<T> objectClass);
}
