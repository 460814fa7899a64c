/*
 * One media record as JAXB reads and writes it. With field access, every instance field maps to an
 * element whether or not it has a getter, and that includes vcId. The name/value pairs appear as
 * repeated field elements. id() joins the five id parts into one key, and getFieldValue() reads
 * back what addField() appended.
 */
package com.selmevia.publisher.common.domain;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PublisherMedia {
	protected String institutionId;
	protected long collectionId;
	protected long uniqueCollectionId;
	protected int objectId;
	protected int mediaId;
	protected String vcId;
	@XmlElement(name = "field")
	protected List<Field> fields = new ArrayList<Field>();

	/** the record's id on the media server: institutionId~collectionId~uniqueCollectionId~objectId~mediaId */
	public String id() {
		// Example: inst, 1, 1, 101, 1 gives inst~1~1~101~1. A null institution id appears as the
		// text null.
		return institutionId + "~" + collectionId + "~" + uniqueCollectionId + "~" + objectId + "~" + mediaId;
	}

	public void addField(String name, String value) {
		fields.add(new Field(name, value));
	}

	public String getFieldValue(String name) {
		// Scans in insertion order and returns the first exact, case-sensitive match, so when two
		// fields share a name the earlier one wins. No match gives null.
		for (Field f : fields) {
			if (f.name.equals(name)) {
				return f.value;
			}
		}
		return null;
	}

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

	public int getObjectId() {
		return objectId;
	}
	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public int getMediaId() {
		return mediaId;
	}
	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public void setVcId(String vcId) {
		this.vcId = vcId;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Field {
		@XmlAttribute
		String name;
		@XmlValue
		String value;

		/**
		 * JAXB needs this no-argument constructor to create fields while unmarshalling. A field
		 * marshals as <field name="creator">surveyor 1</field>.
		 */
		Field() {
		}

		Field(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
