/*
 * Uses the context's collectionDistribution bean to check several things. A written distribution
 * must be one zip, with an entry per record plus one for the collection. Every entry must read
 * back by name, ids, index or loose file. Writes made before initOutput() or through a failing
 * marshaller must throw unchecked exceptions. Each test gets a new instance and so a new Spring
 * context, which tearDown() closes. The exporter tests reuse write() and the record helpers.
 */
package com.selmevia.publisher.distribution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.oxm.Marshaller;

public class PublisherCollectionDistributionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("collection-distribution-test.xml");
	private final CollectionDistribution cd = context.getBean("collectionDistribution", CollectionDistribution.class);

	@After
	public void tearDown() {
		context.close();
	}

	/** the collection institutionId~1~1 */
	public static MediaCollection collection(String institutionId) {
		MediaCollection mc = new MediaCollection();
		mc.setInstitutionId(institutionId);
		mc.setCollectionId(1);
		mc.setUniqueCollectionId(1);
		mc.setCollectionName("Maps of " + institutionId);
		return mc;
	}

	/** the record institutionId~1~1~(100 + mediaId)~mediaId */
	public static PublisherMedia record(String institutionId, int mediaId) {
		// Example: record("inst", 2) has id inst~1~1~102~2, creator surveyor 2 and Coverage coast
		// 2.
		PublisherMedia pm = new PublisherMedia();
		pm.setInstitutionId(institutionId);
		pm.setCollectionId(1);
		pm.setUniqueCollectionId(1);
		pm.setObjectId(100 + mediaId);
		pm.setMediaId(mediaId);
		pm.setVcId("NA");
		pm.addField("creator", "surveyor " + mediaId);
		pm.addField("Coverage", "coast " + mediaId);
		return pm;
	}

	public static void assertRecord(PublisherMedia pm, int mediaId) {
		// One joined string is compared so that a failure shows the id and both fields together.
		// The institution is fixed to inst, so only records made with inst pass.
		assertEquals("inst~1~1~" + (100 + mediaId) + "~" + mediaId + " surveyor " + mediaId + " coast " + mediaId,
				pm.id() + " " + pm.getFieldValue("creator") + " " + pm.getFieldValue("Coverage"));
	}

	/** writes into the directory the collection, then records 1 to n; the collection entry comes after record 'collectionAfter' */
	public static void write(CollectionDistribution cd, String dir, String institutionId, int n, int collectionAfter) {
		cd.setOutputDir(dir);
		cd.setInputDir(dir);
		cd.setInstitutionId(institutionId);
		cd.setCollectionId(1);
		cd.setUniqueCollectionId(1);
		cd.initOutput();
		// i starts at 0, so collectionAfter 0 writes the collection before any record. With n 3
		// and collectionAfter 1, the order is record 1, the collection, then records 2 and 3.
		for (int i = 0; i <= n; i++) {
			if (i > 0) {
				cd.writeMediaRecord(record(institutionId, i));
			}
			if (i == collectionAfter) {
				cd.writeMediaCollection(collection(institutionId));
			}
		}
		cd.close();
	}

	@Test
	public void writesOneZipOfTheCollectionAndAnEntryPerRecord() throws Exception {
		write(cd, tmp.getRoot().getPath(), "inst", 2, 0);

		// The temporary folder must hold nothing but this zip, whose name is built from LUNA and
		// the three collection ids.
		assertArrayEquals(new String[] {"LUNA~inst~1~1.zip"}, tmp.getRoot().list());
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "LUNA~inst~1~1.zip"))) {
			assertArrayEquals(new String[] {"collection~inst~1~1.xml", "inst~1~1~101~1.xml", "inst~1~1~102~2.xml"},
					zip.stream().map(ZipEntry::getName).toArray());
			String xml = new String(zip.getInputStream(zip.getEntry("inst~1~1~102~2.xml")).readAllBytes(), "UTF-8");
			assertTrue(xml, xml.contains("<publisherMedia><institutionId>inst</institutionId>") && xml.contains(">coast 2<"));
		}
	}

	@Test
	public void readsBackEveryIdAndFieldAndCountsOnlyMediaRecordsByIndex() throws Exception {
		write(cd, tmp.getRoot().getPath(), "inst", 3, 1);
		cd.initInput();

		assertEquals(Arrays.asList("inst~1~1~101~1.xml", "collection~inst~1~1.xml", "inst~1~1~102~2.xml", "inst~1~1~103~3.xml"), cd.entryNames());
		MediaCollection mc = cd.readMediaCollection();
		assertEquals("inst~1~1 Maps of inst", mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId() + " " + mc.getCollectionName());
		assertRecord(cd.readMediaRecord("inst~1~1~102~2.xml"), 2);
		// Found by the last two id parts: object id 103 and media id 3.
		assertRecord(cd.readMediaRecord(103, 3), 3);
		// The index counts record entries only. Index 0 is record 1 even though the collection
		// entry sits between records 1 and 2, and index 3 is past the last of three records, so it
		// gives null.
		assertRecord(cd.readMediaRecord(0), 1);
		assertRecord(cd.readMediaRecord(1), 2);
		assertRecord(cd.readMediaRecord(2), 3);
		assertNull(cd.readMediaRecord(3));
		File f = tmp.newFile();
		context.getBean("marshaller", Marshaller.class).marshal(record("inst", 4), new StreamResult(f));
		assertRecord(cd.readMediaRecord(f), 4);

		// An instance set up only for input must open and close without initOutput() ever being
		// called.
		PublisherCollectionDistribution input = new PublisherCollectionDistribution();
		input.setInputDir(tmp.getRoot().getPath());
		input.setInstitutionId("inst");
		input.setCollectionId(1);
		input.setUniqueCollectionId(1);
		input.initInput();
		input.close();
	}

	@Test(expected = RuntimeException.class)
	public void writingBeforeInitOutputThrows() {
		new PublisherCollectionDistribution().writeMediaCollection(collection("inst"));
	}

	@Test
	public void writesThatFailThrow() {
		cd.setOutputDir(tmp.getRoot().getPath());
		cd.setMarshaller(new Marshaller() {
			public boolean supports(Class<?> c) {
				return true;
			}

			public void marshal(Object obj, Result result) throws IOException {
				throw new IOException("disk full");
			}
		});
		// No institution or collection is set here. Both writes just have to turn the marshaller's
		// IOException into an unchecked exception.
		cd.initOutput();
		assertThrows(RuntimeException.class, () -> cd.writeMediaRecord(record("inst", 1)));
		assertThrows(RuntimeException.class, () -> cd.writeMediaCollection(collection("inst")));
	}

	@Test
	public void mainPrintsTheRecordsOfTheDistributionInTheContextsDirectory() {
		// Writes under the relative directory named distribution rather than the temporary folder,
		// so the zip stays after the test. main() gets no arguments, and the expected lines name
		// records 1 to 5 of institution 777c55.
		write(cd, "distribution", "777c55", 5, 0);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each line reach the buffer, and the finally block restores System.out
		// even if main() throws.
		System.setOut(new PrintStream(printed, true));
		try {
			PublisherCollectionDistribution.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The trailing empty string adds a line separator after the last printed line.
		assertEquals(String.join(System.lineSeparator(), "2 obj = 1", "Coverage coast 1", "get id ! = 777c55~1~1~101~1",
				"2 obj = 2", "2 obj = 3", "2 obj = 4", "2 obj = 5", ""), printed.toString());
	}
}
