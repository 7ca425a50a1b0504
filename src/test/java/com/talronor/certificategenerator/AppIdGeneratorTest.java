/*
 * Builds small jar files with JarOutputStream and checks that AppIdGenerator.calculateAppId
 * derives its id from entry contents and the version code, and that it releases the file it opens.
 * The apk helper writes the test archives, and appId wraps it with a fresh file per call and a
 * fixed package name. openFiles reads the process's descriptor count so that later calls can be
 * compared against a baseline.
 */
package com.talronor.certificategenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AppIdGeneratorTest {
	@TempDir
	File dir;

	/**
	 * Writes a jar whose manifest gives each entry, in the given order, a section holding the given
	 * attribute; each entry's content is its name. With "SHA-256-Digest" AppIdGenerator counts it
	 * as signed.
	 */
	static File apk(File file, String attribute, String... names) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (String name : names) {
			Attributes attributes = new Attributes();
			attributes.putValue(attribute, "digest of " + name);
			manifest.getEntries().put(name, attributes);
		}
		// The manifest passed here is written as the archive's first entry, ahead of the named
		// entries added below.
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), manifest);
		for (String name : names) {
			jos.putNextEntry(new JarEntry(name));
			jos.write(name.getBytes("UTF-8"));
		}
		jos.close();
		return file;
	}

	String appId(long versionCode, String... names) throws Exception {
		// Naming the file after the temp directory's current entry count gives each call a new
		// file, for example app0.apk and then app1.apk, so earlier archives are never overwritten.
		File file = apk(new File(dir, "app" + dir.list().length + ".apk"), "SHA-256-Digest", names);
		return AppIdGenerator.calculateAppId("com.example.app", versionCode, file);
	}

	@Test
	public void appIdDependsOnContentAndVersionOnly() throws Exception {
		String appId = appId(5, "AndroidManifest.xml", "classes.dex", "res/main.xml");
		// 43 characters of the URL-safe Base64 alphabet is the unpadded length of 32 bytes.
		assertTrue(appId.matches("[A-Za-z0-9_-]{43}"), appId);
		// The same contents in another entry order must give the same id.
		assertEquals(appId, appId(5, "res/main.xml", "AndroidManifest.xml", "classes.dex"));
		// Adding the ML_CERT_PATH entry and a META-INF entry must not change the id either.
		assertEquals(appId, appId(5, "AndroidManifest.xml", AppIdGenerator.ML_CERT_PATH, "classes.dex",
				"META-INF/extra.txt", "res/main.xml"));
		assertNotEquals(appId, appId(6, "AndroidManifest.xml", "classes.dex", "res/main.xml"));
	}

	static long openFiles() {
		// The cast only works on JVMs whose bean implements the Unix interface; elsewhere it
		// throws ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	@Test
	public void calculateAppIdClosesTheApk() throws Exception {
		File signed = apk(new File(dir, "signed.apk"), "SHA-256-Digest", "classes.dex");
		File unsigned = apk(new File(dir, "unsigned.apk"), "Content-Type", "classes.dex");
		AppIdGenerator.calculateAppId("com.example.app", 5, signed);
		// The baseline is taken after one call, so files opened once on first use are already
		// counted.
		long open = openFiles();
		AppIdGenerator.calculateAppId("com.example.app", 5, signed);
		assertThrows(AppIdGenerator.NotSignedException.class,
				() -> AppIdGenerator.calculateAppId("com.example.app", 5, unsigned));
		assertEquals(open, openFiles());
	}
}
