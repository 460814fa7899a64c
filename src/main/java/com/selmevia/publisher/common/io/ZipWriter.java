package com.selmevia.publisher.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a zip of UTF-8 text entries, one entry at a time. */
public class ZipWriter {
	protected File resource = null;
	protected boolean tempFileUsed = false;
	protected File outputFile = null;
	protected ZipOutputStream zipOut = null;
	protected Writer entryWriter = null;

	public void setResource(File f) {
		resource = f;
	}

	public void setTempFileUsed(boolean b) {
		tempFileUsed = b;
	}

	/** opens the zip; on a writer that is already open, it keeps what was written */
	public void init() throws IOException {
		if (zipOut != null) {
			return;
		}
		File dir = resource.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		outputFile = tempFileUsed ? File.createTempFile(resource.getName(), ".tmp", dir) : resource;
		zipOut = new ZipOutputStream(new FileOutputStream(outputFile));
	}

	/** a writer onto a new entry, not to be closed: closeFiles() ends the entry */
	public Writer openWriter(String entryName) throws IOException {
		zipOut.putNextEntry(new ZipEntry(entryName));
		entryWriter = new OutputStreamWriter(zipOut, StandardCharsets.UTF_8);
		return entryWriter;
	}

	public void closeFiles() {
		if (entryWriter == null) {
			return;
		}
		try {
			entryWriter.flush();
			entryWriter = null;
			zipOut.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		try {
			zipOut.close();
			zipOut = null;
			if (outputFile != resource) {
				Files.move(outputFile.toPath(), resource.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
