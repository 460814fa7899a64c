/*
 * Lists and reads the entries of one zip. init() opens the file once to record the entry names.
 * openReader() reopens it on each call and reads the whole entry into memory, so the Reader it
 * returns still works after the zip is closed.
 */
package com.selmevia.publisher.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the UTF-8 text entries of a zip. */
public class ZipReader {
	protected File resource = null;
	protected List<String> fileNames = null;

	public void setResource(File f) {
		resource = f;
	}

	/** reads the zip's entry names */
	public void init() throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(resource)) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		// Assigned only after the whole scan, so a failed init() leaves fileNames as it was, which
		// is null until an init() succeeds.
		fileNames = names;
	}

	/** the entry names in the zip's order */
	public List<String> fileNames() {
		return fileNames;
	}

	public Reader openReader(String entryName) {
		try (ZipFile zip = new ZipFile(resource)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				// An unknown name throws IllegalArgumentException, and I/O failures come out as
				// UncheckedIOException.
				throw new IllegalArgumentException("no entry " + entryName + " in " + resource);
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
