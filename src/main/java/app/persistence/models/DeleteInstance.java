/*
 * JPA entity logging one deletion. The constructor taking a Deletable stamps the current time,
 * copies the object's id and stores its simple class name, so the record names the deleted object
 * by type and id without referencing it.
 */
package app.persistence.models;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class DeleteInstance {
	
	@GeneratedValue
	@Id
	private int id;
	
	private Date deletedDate;
	
	private String className;
	
	private int objectId;

	/**
	 * No-argument constructor for JPA; every field stays unset.
	 */
	public DeleteInstance() {}
	
	public DeleteInstance(Deletable object) {
		deletedDate = new Date();
		objectId = object.getId();
		className = object.getClass().getSimpleName();
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
}
