/*
 * Declares how a media collection and its media records are written to and read back from a
 * per-collection store. Callers set the institution and collection ids, the directories and the
 * marshallers, then call initInput or initOutput before reading or writing, and call close when
 * done.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;

public interface CollectionDistribution {
	
	void initInput();
	
	void initOutput();
	
	boolean inputInitialized();
	
	boolean getOutputInitialized();
	
	void setOutputInitialized(boolean b);
	
	void setInstitutionId(String institutionId);
	
	void setCollectionId(long collectionId);
	
	void setUniqueCollectionId(long uniqueCollectionId);
	
	void writeMediaCollection(MediaCollection mc);
	
	void writeMediaRecord(PublisherMedia m);
	
	/**
	 * In the implementation here, the list holds the collection entry as well as the media record
	 * entries.
	 */
	List<String> entryNames();
	
	MediaCollection readMediaCollection();
	
	PublisherMedia readMediaRecord(String entryName );
	
	PublisherMedia readMediaRecord(int objectId, int mediaId);
	
	PublisherMedia readMediaRecord(int index);
	
	PublisherMedia readMediaRecord(File f);
	
	void setInputDir(String inputDir);
	
	void setOutputDir(String outputDir);
	
	void setMarshaller(Marshaller mar);
	
	void setUnmarshaller(Unmarshaller unmar);
	
	void close();
}
