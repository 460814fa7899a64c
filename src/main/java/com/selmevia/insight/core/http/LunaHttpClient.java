/*
 * Wraps RestTemplate with one method per server call. login() posts a form.
 * postForMediaCollection() and postForMediaRecord() read the reply back into their own type, and
 * postForMediaRecords() discards it. The delete methods and getMediaCount() append their id as the
 * last path segment. Calls made after login() go through the same instance so that they carry its
 * session.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** The media server's client: XML bodies, and the session cookie of login() kept for later calls. */
public class LunaHttpClient extends RestTemplate {

	/**
	 * The Apache HttpClient underneath keeps a cookie store per client, and that store is what
	 * sends the login cookie on later requests.
	 */
	public LunaHttpClient() {
		super(new HttpComponentsClientHttpRequestFactory());
	}

	public boolean login(String url, String username, String password) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.add("username", username);
		form.add("password", password);
		try {
			// The map is sent URL-encoded as a form. A 4xx answer throws HttpClientErrorException
			// and becomes false, while a 5xx answer or an I/O error still propagates.
			return postForEntity(url, form, String.class).getStatusCode().is2xxSuccessful();
		} catch (HttpClientErrorException e) {
			return false;
		}
	}

	public MediaCollection postForMediaCollection(String url, MediaCollection mediaCollection) {
		return postForObject(url, mediaCollection, MediaCollection.class);
	}

	public PublisherMedia postForMediaRecord(String url, PublisherMedia media) {
		return postForObject(url, media, PublisherMedia.class);
	}

	public void postForMediaRecords(String url, PublisherMediaList mediaList) {
		postForObject(url, mediaList, Void.class);
	}

	public void deleteCollection(String url, String id) {
		delete(url + "/{id}", id);
	}

	public void deleteRecord(String url, String id) {
		delete(url + "/{id}", id);
	}

	public void deleteRecordsByCollection(String url, String collectionId) {
		delete(url + "/{id}", collectionId);
	}

	public Long getMediaCount(String url, String collectionId) {
		// The body is plain text: "5" with surrounding whitespace gives 5, a reply without a body
		// gives null, and text that is not a number throws NumberFormatException.
		String count = getForObject(url + "/{id}", String.class, collectionId);
		return count == null ? null : Long.valueOf(count.trim());
	}
}
