/*
 * Checks Utility.createTempFile, which writes Base64 content, decoded, to a named file in a folder
 * and returns the path. Content for a file that already exists is not written, leaving the old
 * file as it was. Content that is not valid Base64 throws UncheckedIOException before any file
 * appears. A name with .. that would leave the folder throws IllegalArgumentException.
 */
package com.peldetia.bpms.client.rest;

import static org.junit.Assert.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest
{
	/**
	 * A fresh folder for each test, so a.txt and b.txt never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesDecodedContentAndKeepsAnExistingFile() throws Exception
	{
		String folder = new File(tmp.getRoot(), "out").getPath();

		String path = Utility.createTempFile("aGVsbG8=", "a.txt", folder);
		assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath())));

		// Different content for the same name; the file still reads hello afterwards.
		Utility.createTempFile("Ynll", "a.txt", folder);
		assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath())));
	}

	@Test
	public void contentThatCannotBeDecodedIsThrownAndLeavesNoFile()
	{
		String folder = new File(tmp.getRoot(), "out").getPath();
		assertThrows(UncheckedIOException.class, () -> Utility.createTempFile("not base64!", "b.txt", folder));
		assertFalse(new File(folder, "b.txt").exists());
	}

	@Test
	public void refusesANameThatLeavesTheFolder()
	{
		String folder = new File(tmp.getRoot(), "out").getPath();
		assertThrows(IllegalArgumentException.class, () -> Utility.createTempFile("aGVsbG8=", "../escaped.txt", folder));
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}
}
