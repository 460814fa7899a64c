/*
 * Runs the context's LunaMediaCollectionExporter against a MediaServerStub started for each test.
 * It checks login, collection export and delete, the three ways to send records, deletes by id and
 * by collection, and export from a distribution. The server counts a record only once it is
 * committed, so every count that expects records follows commit().
 */
package com.selmevia.publisher.distribution.exporter;

import static com.selmevia.publisher.distribution.PublisherCollectionDistributionTest.assertRecord;
import static com.selmevia.publisher.distribution.PublisherCollectionDistributionTest.collection;
import static com.selmevia.publisher.distribution.PublisherCollectionDistributionTest.record;
import static com.selmevia.publisher.distribution.PublisherCollectionDistributionTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.xml.transform.stream.StreamResult;

import mediaserver.MediaServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.oxm.Marshaller;
import org.springframework.web.client.HttpClientErrorException;

public class LunaMediaCollectionExporterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaServerStub server;
	private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("collection-distribution-test.xml");
	private final LunaMediaCollectionExporter exporter = context.getBean("mediaCollectionExporter", LunaMediaCollectionExporter.class);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which port() reads back. Logins pass only if
		// the context gives the exporter the user publisher with the password publisher.
		server = new MediaServerStub(0, "publisher", "publisher");
		String media = "http://localhost:" + server.port() + "/las/publisher/media";
		exporter.setLoginURL("http://localhost:" + server.port() + "/las/login.htm");
		exporter.setTemplateURL(media + "/template");
		exporter.setMediaRecordURL(media + "/record");
		exporter.setMediaRecordsURL(media + "/records");
		exporter.setMediaCollectionRecordsURL(media + "/collection/records");
	}

	@After
	public void tearDown() {
		context.close();
		server.stop();
	}

	@Test
	public void logsInOnlyWithTheRightPassword() {
		assertTrue(exporter.login());
		exporter.setAuthPassword("wrong");
		assertFalse(exporter.login());
		// The server answers 401 to any request whose cookie names none of its logged-in sessions.
		// After the failed login, the exporter's request is therefore expected to carry no valid
		// session. RestTemplate turns that 401 into HttpClientErrorException.Unauthorized.
		assertThrows(HttpClientErrorException.Unauthorized.class, () -> exporter.export(collection("inst")));
	}

	@Test
	public void exportsAndDeletesACollection() {
		exporter.login();
		exporter.export(collection("inst"));
		exporter.deleteTemplate("inst~1~1");
		// The first delete removed the template, so the second gets 404, which is thrown as
		// HttpClientErrorException.NotFound.
		assertThrows(HttpClientErrorException.NotFound.class, () -> exporter.deleteTemplate("inst~1~1"));
	}

	@Test
	public void exportsRecordsOneByOneAndInBulkAndCountsThemOnceCommitted() {
		exporter.login();
		exporter.export(record("inst", 1));
		exporter.export(Arrays.asList(record("inst", 2), record("inst", 3)));
		exporter.bulkExport(Arrays.asList(record("inst", 4), record("inst", 5)));
		// Five records were sent by single post, by list and in bulk, but none is committed yet,
		// so the count is 0.
		assertEquals(0, exporter.queryMediaCount("inst~1~1"));
		exporter.commit();
		assertEquals(5, exporter.queryMediaCount("inst~1~1"));
	}

	@Test
	public void deletesRecordsOnlyByWellFormedIds() {
		exporter.login();
		exporter.bulkExport(Arrays.asList(record("inst", 1), record("inst", 2), record("inst", 3), record("inst", 4)));
		exporter.commit();

		// ill-formed ids are not sent: the server would answer 404
		exporter.deleteRecord("inst~1~1~101");
		exporter.deleteRecords(Arrays.asList("inst~1"));
		exporter.deleteRecord("inst~1~1~101~1");
		// Of the four committed records, only 101~1 was removed: 4 - 1 = 3.
		assertEquals(3, exporter.queryMediaCount("inst~1~1"));
		exporter.deleteRecords(Arrays.asList("inst~1~1~102~2", "inst~1", "inst~1~1~103~3"));
		// 102~2 and 103~3 are deleted and inst~1 is left out, so only 104~4 remains.
		assertEquals(1, exporter.queryMediaCount("inst~1~1"));
		exporter.deleteRecordsByCollection("inst~1~1");
		assertEquals(0, exporter.queryMediaCount("inst~1~1"));
	}

	@Test
	public void exportsTheRecordsOfADistribution() throws Exception {
		// The distribution is written through the exporter's own CollectionDistribution, so the
		// read methods below see the same directory and ids.
		write(exporter.getCollectionDistribution(), tmp.getRoot().getPath(), "inst", 3, 0);
		exporter.login();

		MediaCollection mc = exporter.readMediaCollection("inst", 1, 1);
		assertEquals("Maps of inst", mc.getCollectionName());
		exporter.export(mc);
		assertRecord(exporter.readMediaRecord("inst~1~1~102~2.xml"), 2);
		// Index 2 is record 3, because record indexes skip the collection entry.
		assertRecord(exporter.readMediaRecord(2), 3);
		File f = tmp.newFile();
		context.getBean("marshaller", Marshaller.class).marshal(record("inst", 4), new StreamResult(f));
		assertRecord(exporter.readMediaRecord(f), 4);
		exporter.exportFromCollectionDistribution(Arrays.asList("inst~1~1~101~1.xml", "inst~1~1~103~3.xml"));
		exporter.commit();
		// Only the two listed entries were exported, so the count is 2, not 3.
		assertEquals(2, exporter.queryMediaCount("inst~1~1"));
	}

	@Test
	public void readsASerializedCollection() throws Exception {
		File f = tmp.newFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(collection("inst"));
		}
		// The static readMediaCollection() reads a Java-serialized MediaCollection from a file
		// path, not XML.
		assertEquals("Maps of inst", LunaMediaCollectionExporter.readMediaCollection(f.getPath()).getCollectionName());
	}
}
