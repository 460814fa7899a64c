/*
 * A plain bean for one collection: an institution id, two numeric ids and a name, with getters and
 * setters that check nothing. The root-element annotation lets JAXB marshal it to and from XML
 * through those properties, and Serializable lets Java object streams write and read it whole.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MediaCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String institutionId;
	protected long collectionId;
	protected long uniqueCollectionId;
	protected String collectionName;

	public String getInstitutionId() {
		return institutionId;
	}
	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public long getCollectionId() {
		return collectionId;
	}
	public void setCollectionId(long collectionId) {
		this.collectionId = collectionId;
	}

	public long getUniqueCollectionId() {
		return uniqueCollectionId;
	}
	public void setUniqueCollectionId(long uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public String getCollectionName() {
		return collectionName;
	}
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
