/*
 * Stores a media collection and its media records as XML entries inside one zip archive per
 * collection, and reads them back. The archive path joins the input or output directory with a
 * name built from the institution, collection and unique collection ids, so those setters and the
 * directory must be called before initInput or initOutput. Writing opens a named entry through
 * ZipWriter, marshals the object with the injected Spring Marshaller, then closes the entry.
 * Reading opens an entry through ZipReader, unmarshals it, and keeps the result only when it has
 * the expected type.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.io.ZipReader;
import com.selmevia.publisher.common.io.ZipWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;

public class PublisherCollectionDistribution implements CollectionDistribution {
	protected String institutionId = null;
	/**
	 * -1 marks an id that was never set, and it still appears as "-1" in any file name built from
	 * it.
	 */
	protected long collectionId = -1;
	protected long uniqueCollectionId = -1;
	protected String inputDir = null;
	protected String outputDir = null;
	protected boolean inputInitialized = false;
	protected boolean outputInitialized = false;
	
	protected ZipReader zipReader = null;
	protected ZipWriter insightWriter = null;
	protected Marshaller marshaller;
	protected Unmarshaller unmarshaller;
	/**
	 * The platform file separator, read once in the constructor and used to join a directory with
	 * the zip name.
	 */
	protected String sep = null;

	
	private final Log logger = LogFactory.getLog(getClass());
	
	public PublisherCollectionDistribution() {
		sep = System.getProperty("file.separator");
	}

	/**
	 * A failure is printed and swallowed, so inputInitialized stays false and zipReader may be
	 * assigned but not initialised; inputInitialized() reports the result.
	 */
	public void initInput() {
		try {
			String zipFilename = createZipFilename(); 
			
			zipReader = new ZipReader();

			// With inputDir "/data", institution "777c55" and both ids 1, this opens
			// /data/LUNA~777c55~1~1.zip under a "/" separator.
			zipReader.setResource(new File(inputDir + sep + zipFilename));
			zipReader.init();
			inputInitialized = true;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void initOutput() {
		try {
			String zipFilename = createZipFilename(); 
			insightWriter = new ZipWriter();
			insightWriter.setResource(new File(outputDir + sep + zipFilename));
			insightWriter.setTempFileUsed(true);
			insightWriter.init();
			outputInitialized = true;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	

	public boolean inputInitialized() {
		return inputInitialized;
	}
	
	public boolean getOutputInitialized() {
		return outputInitialized;
	}
	
	public void setOutputInitialized(boolean b) {
		this.outputInitialized = b;
	}

	/**
	 * Unlike writeMediaRecord, a missing writer here throws instead of just logging.
	 */
	public void writeMediaCollection(MediaCollection mc) {
		logger.debug("exportMediaCollection(..)");
		if (insightWriter == null) {
			logger.error("exportMediaCollection(..): insightWriter not initialized.");
			throw new RuntimeException("insightWriter not initialized.");
		}

		Writer writer = null;
		try {
			// The entry name comes from the collection's own ids, not from this object's fields,
			// so it can differ from the zip name if the two disagree.
			writer = insightWriter.openWriter(createCollectionFilename(mc));
			writeMediaCollection(mc,writer);
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// closeFiles runs whether marshalling succeeded or threw.
			insightWriter.closeFiles();
		}
	}
	
	/**
	 * Built from this object's fields: institution "888" with ids 22 and 23 gives
	 * LUNA~888~22~23.zip, and a null institutionId becomes the text "null".
	 */
	protected String createZipFilename(){
		String name = null;
		StringBuilder sb = new StringBuilder();
		sb.append("LUNA");
		sb.append("~" + institutionId);
		sb.append("~" + collectionId);
		sb.append("~" + uniqueCollectionId);
		sb.append(".zip");

		name = sb.toString();
		return name;
	}
	
	protected void writeMediaCollection(MediaCollection mc, Writer writer) {
		logger.debug("exportMediaCollection(..)");
		try {
			marshal(mc, writer);
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * When no writer exists, the record is only logged and skipped, whereas writeMediaCollection
	 * throws in the same case.
	 */
	public void writeMediaRecord(PublisherMedia m) {
		logger.debug("exportMediaRecord(..)");
		if (insightWriter == null) {
			logger.error("exportMediaRecord(..): insightWriter not initialized.");
			return;
		}
		Writer writer = null;
		try {
			// init is called again before every record, not only once in initOutput.
			insightWriter.init();
			writer = insightWriter.openWriter(createMediaFilename(m));
			writeMediaRecord(m,writer);
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			insightWriter.closeFiles();
		}
	}
	
	protected void writeMediaRecord(PublisherMedia m, Writer writer) {
		logger.debug("exportMediaRecord(..)");
		marshal(m,writer);
	}
	
	/**
	 * The writer is flushed so the marshalled text is pushed out before the caller closes the
	 * entry. Any failure is rethrown as RuntimeException, so this only ever returns true.
	 */
	protected boolean marshal(Object obj, Writer writer) {
		boolean b = false;
		StreamResult result = null;
		logger.debug("marshall(..)");
		
		try {
			result = new StreamResult(writer);
			marshaller.marshal(obj, result);
			writer.flush();
			b = true;
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		logger.debug("marshall(..): marshaled = " + b);
		
		return b;
	}
	
	/**
	 * Unlike marshal, a failure here is printed and null is returned, and the read methods turn
	 * that into a null record.
	 */
	protected Object unmarshal(Reader reader) {
		Object obj = null;
		try {
			obj = unmarshaller.unmarshal(new StreamSource(reader));
		} catch(Exception e){
			e.printStackTrace();
		}
		return obj;
	}


	public void setOutputDir(String s) {
		outputDir = s;
	}
	
	public void setInputDir(String s) {
		inputDir = s;
	}
	
	public void setMarshaller(Marshaller mar) {
		marshaller = mar;
	}
	
	public void setUnmarshaller(Unmarshaller unmar) {
		unmarshaller = unmar;
	}
	
	public void setInstitutionId(String id) {
		institutionId = id;
	}
	
	public void setCollectionId(long id) {
		collectionId = id;
	}
	
	public void setUniqueCollectionId(long id) {
		uniqueCollectionId = id;
	}

	private static PublisherMedia testCreateMedia(){
		PublisherMedia pm = new PublisherMedia();
		pm.setInstitutionId("888");
		pm.setCollectionId(22);
		pm.setUniqueCollectionId(23);
		pm.setObjectId(1234);
		pm.setMediaId(89);
		pm.setVcId("NA");
		pm.addField("creator",  "tester");
		return pm;
	}
	
	/**
	 * Closes only the output archive, and only if initOutput created it.
	 */
	public void close(){
		if (insightWriter != null) {
			insightWriter.close();
		}
	}
	
	
	private String createZipFilename(MediaCollection mc) {
		logger.debug("createZipFilename(..)");

		String name = null;
		StringBuilder sb = new StringBuilder();
		sb.append("LUNA");
		sb.append("~" + mc.getInstitutionId());
		sb.append("~" + mc.getCollectionId());
		sb.append("~" + mc.getUniqueCollectionId());
		sb.append(".zip");

		name = sb.toString();

		logger.debug("createZipFilename(..): zip filename = " + name);

		return name;
	}
	
	/**
	 * Gives names such as collection~888~22~23.xml. readMediaCollection rebuilds the same form
	 * from this object's fields, so the two must match for the entry to be found.
	 */
	private String createCollectionFilename(MediaCollection mc) {
		logger.debug("createCollectionFilename(..)");

		String name = null;
		StringBuilder sb = new StringBuilder();
		sb.append("collection");
		sb.append("~" + mc.getInstitutionId());
		sb.append("~" + mc.getCollectionId());
		sb.append("~" + mc.getUniqueCollectionId());
		sb.append(".xml");

		name = sb.toString();

		logger.debug("createCollectionFilename(..): collection filename = " + name);

		return name;
	}
	
	/**
	 * Media entry names have no prefix: institution, collection id, unique collection id, object
	 * id and media id, e.g. 888~22~23~1234~89.xml, the same form readMediaRecord(int, int) builds.
	 */
	private String createMediaFilename(PublisherMedia media) {
		logger.debug("createFilename(..)");

		String name = null;
		StringBuilder sb = new StringBuilder();
		sb.append(media.getInstitutionId());
		sb.append("~" + media.getCollectionId());
		sb.append("~" + media.getUniqueCollectionId());
		sb.append("~" + media.getObjectId());
		sb.append("~" + media.getMediaId());
		sb.append(".xml");

		name = sb.toString();

		logger.debug("createFilename(..): name = " + name);
		return name;
	}
	
	public MediaCollection readMediaCollection() {
		MediaCollection mc = null;

		String cname = "collection" + "~" + institutionId + "~" + collectionId + "~" + uniqueCollectionId + ".xml";
		
		// zipReader is only created by initInput, so calling this first fails with a
		// NullPointerException.
		Reader reader = zipReader.openReader(cname);
		Object obj = unmarshal(reader);
		logger.debug("readMediaCollection(): read = " + obj);
		// instanceof already rejects null, so a failed parse or an object of another type both
		// yield null.
		if ((obj != null) &&
				(obj instanceof MediaCollection)){
			mc = (MediaCollection)obj;
		}
		
		return mc;
	}
	
	
	public PublisherMedia readMediaRecord(int objectId, int mediaId) {
		// For object 1234 and media 89, with institution "888" and ids 22 and 23, this looks up
		// 888~22~23~1234~89.xml.
		String filename = institutionId + "~" + collectionId + "~"  + uniqueCollectionId + "~" + objectId + "~" + mediaId + ".xml";
		return readMediaRecord(filename);
	}

	public PublisherMedia readMediaRecord(String filename) {
		PublisherMedia m = null;
				
		Reader reader = zipReader.openReader(filename);
		Object obj = unmarshal(reader);
		if ((obj != null) &&
				(obj instanceof PublisherMedia)){
			m = (PublisherMedia)obj;
		}
		return m;
	}
	
	
    /**
     * Reads a loose XML file rather than a zip entry. The reader is closed in finally, and any
     * open or parse failure yields null.
     */
    public PublisherMedia readMediaRecord(File f)  {
    	PublisherMedia m = null;
    	Object obj = null;
    	Reader reader = null;
    	
		try {
	    	reader = new BufferedReader(new FileReader(f));
	    	obj = unmarshal(reader);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try{reader.close(); }catch(Exception e){}
			}
		}
		
		if ((obj != null) &&
				(obj instanceof PublisherMedia)){
			m = (PublisherMedia)obj;
		}
		return m;
    }
	
	
	public List<String> entryNames(){
		return zipReader.fileNames();
	}
	
	
	/**
	 * Treats index as a zero-based position among media entries only. When a name starting with
	 * "collection" is met, both index and i step past it, so later entries shift down by one. With
	 * names [collection~888~22~23.xml, a.xml, b.xml], index 0 reads a.xml and index 1 reads b.xml.
	 * An index beyond the last media entry returns null.
	 */
	public PublisherMedia readMediaRecord(int index){
		PublisherMedia m = null;

		List<String> names = zipReader.fileNames();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			if (name != null){
				// skip the collection entry, it is not a media record
				if (name.startsWith("collection")){
					index++;
					i++;
				}
			}
			if (i >= index && i < names.size()) {
				m = readMediaRecord(names.get(i));
				break;
			}
		}
		return m;
	}
	
	

	
	/**
	 * Loads a Spring context from the classpath and opens the archive for institution 777c55,
	 * collection 1 and unique collection 1. It then prints details of the first five media
	 * records, and a null record would throw on the next print.
	 */
	public static void main(String[] args) {
	    ApplicationContext applicationContext = new ClassPathXmlApplicationContext("collection-distribution-test.xml");
		PublisherCollectionDistribution cd = (PublisherCollectionDistribution)applicationContext.getBean("collectionDistribution");
		cd.setInstitutionId("777c55");
		cd.setCollectionId(1);
		cd.setUniqueCollectionId(1);
		cd.initInput();
		
		PublisherMedia pm = cd.readMediaRecord(0);
		System.out.println("2 obj = " + pm.getMediaId());
		System.out.println("Coverage " + pm.getFieldValue("Coverage"));
		System.out.println("get id ! = " + pm.id());
		pm = cd.readMediaRecord(1);
		System.out.println("2 obj = " + pm.getMediaId());
		pm = cd.readMediaRecord(2);
		System.out.println("2 obj = " + pm.getMediaId());
		pm = cd.readMediaRecord(3);
		System.out.println("2 obj = " + pm.getMediaId());
		pm = cd.readMediaRecord(4);
		System.out.println("2 obj = " + pm.getMediaId());
	}
	
}
