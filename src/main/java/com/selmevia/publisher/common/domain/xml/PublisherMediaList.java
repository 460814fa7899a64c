/*
 * Carries many records in one XML body, each as a media child of the root. JAXB uses the protected
 * constructor, and the public one keeps the caller's list itself rather than a copy.
 */
package com.selmevia.publisher.common.domain.xml;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PublisherMediaList {
	protected List<PublisherMedia> media = new ArrayList<PublisherMedia>();

	protected PublisherMediaList() {
	}

	public PublisherMediaList(List<PublisherMedia> media) {
		this.media = media;
	}

	public List<PublisherMedia> getMedia() {
		return media;
	}
}
