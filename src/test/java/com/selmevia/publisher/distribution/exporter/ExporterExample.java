/*
 * Runs one whole export through the context's mediaCollectionExporter bean. It writes the
 * distribution with the shared test helper and logs in, stopping with IllegalStateException if the
 * login is refused. It then exports the collection read back from that zip, then its records,
 * commits, and prints the server's count for the collection.
 */
package com.selmevia.publisher.distribution.exporter;

import static com.selmevia.publisher.distribution.PublisherCollectionDistributionTest.write;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.distribution.CollectionDistribution;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Writes distribution/LUNA~777c55~1~1.zip (a collection and five records) and exports it to the media server. */
public class ExporterExample {

	public static void main(String[] args) {
		ApplicationContext context = new ClassPathXmlApplicationContext("collection-distribution-test.xml");
		CollectionDistribution cd = context.getBean("collectionDistribution", CollectionDistribution.class);
		write(cd, "distribution", "777c55", 5, 0);

		MediaCollectionExporter exporter = context.getBean("mediaCollectionExporter", MediaCollectionExporter.class);
		if (!exporter.login()) {
			throw new IllegalStateException("the media server refused the login");
		}
		MediaCollection collection = exporter.readMediaCollection("777c55", 1, 1);
		exporter.export(collection);
		// Here entryNames() also holds the collection entry, which write() puts first.
		exporter.exportFromCollectionDistribution(cd.entryNames());
		exporter.commit();
		System.out.println("records on the server: " + exporter.queryMediaCount("777c55~1~1"));
	}
}
