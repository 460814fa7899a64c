/*
 * Declares how a collection and its records are sent to the server and how they are read from a
 * written distribution. In the tests and example, login() comes first, and exported records show
 * in queryMediaCount() only after commit(). The read methods find entries by name, by record index
 * or from a loose file.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

public interface MediaCollectionExporter {

	boolean login();

	void export(MediaCollection mediaCollection);

	void export(List<PublisherMedia> pms);

	void export(PublisherMedia pm);

	void bulkExport(List<PublisherMedia> pms);

	void deleteTemplate(String lunaCollectionId);

	void deleteRecord(String lunaMediaId);

	void deleteRecords(List<String> lunaMediaIds);

	void deleteRecordsByCollection(String collectionId);

	long queryMediaCount(String collectionId);

	void commit();

	void exportFromCollectionDistribution(List<String> mediaRecordEntryNames);

	MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId);

	PublisherMedia readMediaRecord(String entryName);

	PublisherMedia readMediaRecord(int index);

	PublisherMedia readMediaRecord(File f);
}
