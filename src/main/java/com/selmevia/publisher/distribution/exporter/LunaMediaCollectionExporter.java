/*
 * Sends a media collection and its media records to a remote service through a LunaHttpClient, and
 * deletes, counts and commits them there. login must run first, because it creates the client that
 * every other remote call uses. Records come either from callers or from the injected
 * CollectionDistribution, which readMediaCollection points at given ids before opening its input.
 * Endpoints default to local addresses and can be replaced through the setters.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.HttpClientFactory;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LunaMediaCollectionExporter implements MediaCollectionExporter {
    protected String loginURL = "http://localhost:8180/las/login.htm";
    protected String templateURL = "http://localhost:8180/las/publisher/media/template";
    protected String mediaRecordURL = "http://localhost:8180/las/publisher/media/record";
    protected String mediaRecordsURL = "http://localhost:8180/las/publisher/media/records";
    protected String mediaCollectionRecordsURL = "http://localhost:8180/las/publisher/media/collection/records";
    protected HttpClientFactory httpClientFactory = null;
    private final Log logger = LogFactory.getLog(getClass());
    protected CollectionDistribution collectionDistribution;
    protected String authUsername;
    protected String authPassword;
    
    /**
     * Matches ids of the form text~n~n~n~n with four numeric parts, e.g. 888~22~23~1234~89. find()
     * is unanchored, so a string that only contains such a run also passes.
     */
    protected Pattern lunaMediaIdPattern = Pattern.compile("(.+)~(\\d+)~(\\d+)~(\\d+)~(\\d+)");

	LunaHttpClient lunaHttpClient = null;

	private LunaMediaCollectionExporter() {
	}
	
	/**
	 * Creates a fresh client on every call, replacing any earlier one, and logs the result at warn
	 * level.
	 */
	public boolean login() {
		lunaHttpClient = httpClientFactory.newInstance();
    	boolean loggedIn = lunaHttpClient.login(loginURL, authUsername, authPassword);
    	logger.warn("loggedIn = " + loggedIn);
    	return loggedIn;
    }

    public void export(MediaCollection mediaCollection){
		MediaCollection m = lunaHttpClient.postForMediaCollection(templateURL, mediaCollection);
	    // Logs the name from the collection the server returned rather than the one sent, so a
	    // null response would throw here.
	    logger.info("export(): POST, Collection name " + m.getCollectionName());
    }


    /**
     * Posts records one request at a time, whereas bulkExport sends the whole list in a single
     * request.
     */
    public void export(List<PublisherMedia> pms) {
    	for (PublisherMedia pm : pms) {
    		export(pm);
    	}
    }
    
    public void export(PublisherMedia pm){
		PublisherMedia p = lunaHttpClient.postForMediaRecord(mediaRecordURL, pm);
		logger.debug("p = " + p);
    }
    
	public void deleteTemplate(String lunaCollectionId){
		lunaHttpClient.deleteCollection(templateURL, lunaCollectionId);
	}
	
	/**
	 * Only ids matching lunaMediaIdPattern are sent for deletion; any other id is logged and
	 * ignored.
	 */
	public void deleteRecord(String lunaMediaId) {
    	Matcher matcher = lunaMediaIdPattern.matcher(lunaMediaId);
    	boolean matched = false;
    	try {
    		if (matcher.find()) {
    			matched = true;
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	if (matched) {
    		lunaHttpClient.deleteRecord(mediaRecordURL, lunaMediaId);
    	} else {
    		logger.info("deleteRecord(..): did not delete the media. given media id = " + lunaMediaId);
    	}
    }
	
	/**
	 * Filters the ids the same way deleteRecord does, then sends every match in one call to the
	 * records URL. If nothing matches, no request is made.
	 */
	public void deleteRecords(List<String> lunaMediaIds) {
		List<String> idsToDelete = new ArrayList<String>();
		for (String lunaMediaId : lunaMediaIds) {
	    	Matcher matcher = lunaMediaIdPattern.matcher(lunaMediaId);

	    	try {
	    		if (matcher.find()) {
	    			idsToDelete.add(lunaMediaId);
	    		} else {
		    		logger.info("deleteRecords(..): did not delete the media. given media id = " + lunaMediaId);
	    		}
	    	} catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
		
		if (idsToDelete.size() > 0){
			// comma-separated list of ids
			String urlVariables = "";
			// n counts the ids already appended, so commas go only between ids: a~1~2~3~4 and
			// b~5~6~7~8 become "a~1~2~3~4,b~5~6~7~8".
			int n = 0;
			for (String id : idsToDelete){
				if (n > 0) {
					urlVariables+=",";
				}
				urlVariables+=id;
				n++;
			}
	    	lunaHttpClient.deleteRecord(mediaRecordsURL, urlVariables);
		}
    }

    public void bulkExport(List<PublisherMedia> pms) {
    	PublisherMediaList publisherMediaList = new PublisherMediaList(pms);
    	lunaHttpClient.postForMediaRecords(mediaRecordsURL, publisherMediaList);
	}
	
    public void deleteRecordsByCollection(String collectionId) {
    	lunaHttpClient.deleteRecordsByCollection(mediaCollectionRecordsURL, collectionId);
	}
    
    
    public long queryMediaCount(String collectionId) {
    	Long cnt = lunaHttpClient.getMediaCount(mediaCollectionRecordsURL, collectionId);
    	// A null count from the client becomes -1, which callers can tell apart from a real zero.
    	if (cnt == null) {
    		return -1;
    	}
		return cnt.longValue();
	}

    /**
     * Walks the entries in archive order, skipping the collection entry and any name not in the
     * given list, so listed names missing from the archive are ignored. The distribution's input
     * must already be open, for example through readMediaCollection.
     */
    public void exportFromCollectionDistribution(List<String> mediaRecordEntryNames) {
    	List<String> allEntryNames = getCollectionDistribution().entryNames();
    	
    	for (String entryName : allEntryNames) {
			if (!entryName.startsWith("collection") && mediaRecordEntryNames.contains(entryName)) {
				PublisherMedia pm = readMediaRecord(entryName);
				export(pm);
			}
    	}
    }

    /**
     * Sends a newly constructed CommitRequest by PUT to the single-record URL.
     */
    public void commit() {
		CommitRequest cr = new CommitRequest();
		lunaHttpClient.put(mediaRecordURL, cr);
    }
	
    /**
     * Changes the shared distribution's ids and reopens its input, so later readMediaRecord calls
     * read from this same archive.
     */
    public MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId) {
    	collectionDistribution.setInstitutionId(institutionId);
    	collectionDistribution.setCollectionId(collectionId);
    	collectionDistribution.setUniqueCollectionId(uniqueCollectionId);
    	collectionDistribution.initInput();
    	
    	return collectionDistribution.readMediaCollection();
    }
	
	public PublisherMedia readMediaRecord(String entryName ) {
    	PublisherMedia pm = collectionDistribution.readMediaRecord(entryName);
    	logger.warn("readMediaRecord(String): publisher media = " + pm);
		return pm;
	}
	
	public PublisherMedia readMediaRecord(int index ) {
    	PublisherMedia pm = collectionDistribution.readMediaRecord(index);

    	logger.warn("readMediaRecord(int): publisher media = " + pm);
		return pm;
	}

	public PublisherMedia readMediaRecord(File f) {
    	return collectionDistribution.readMediaRecord(f);
    }
	
	public String getLoginURL() {
		return loginURL;
	}
	public void setLoginURL(String s) {
		loginURL = s;
	}
	public String getTemplateURL() {
		return templateURL;
	}
	public void setTemplateURL(String s) {
		templateURL = s;
	}
	
	public void setHttpClientFactory(HttpClientFactory cf) {
		httpClientFactory = cf;
	}
	
	
	public CollectionDistribution getCollectionDistribution(){
		return collectionDistribution;
	}
	public void setCollectionDistribution(CollectionDistribution cd){
		collectionDistribution = cd;
	}
	


	/**
	 * Reads a Java-serialised MediaCollection from a file rather than the XML form. I/O and
	 * class-loading failures are printed and yield null. The object stream is closed on success,
	 * and the file stream is closed again in finally.
	 */
	public static MediaCollection readMediaCollection(String filePath){
        MediaCollection mc = null;
        FileInputStream fis = null;
        ObjectInputStream in = null;

		try{
	        fis = new FileInputStream(filePath);
	        in = new ObjectInputStream(fis);
	        mc = (MediaCollection)in.readObject();
	        in.close();
		} catch(InvalidClassException ice){
			ice.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try{fis.close(); }catch(IOException e){}
			}
		}

		return mc;
	}


	public String getAuthUsername() {
		return authUsername;
	}
	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}
	public String getAuthPassword() {
		return authPassword;
	}
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public String getMediaRecordURL() {
		return mediaRecordURL;
	}
	public void setMediaRecordURL(String mediaRecordURL) {
		this.mediaRecordURL = mediaRecordURL;
	}

	public String getMediaRecordsURL() {
		return mediaRecordsURL;
	}
	public void setMediaRecordsURL(String mediaRecordsURL) {
		this.mediaRecordsURL = mediaRecordsURL;
	}

	public String getMediaCollectionRecordsURL() {
		return mediaCollectionRecordsURL;
	}
	public void setMediaCollectionRecordsURL(String mediaCollectionRecordsURL) {
		this.mediaCollectionRecordsURL = mediaCollectionRecordsURL;
	}
	
}
