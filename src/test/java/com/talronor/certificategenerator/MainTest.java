/*
 * Drives the command-line entry point Main.main with captured standard output and checks the files
 * it writes. Archives come from AppIdGeneratorTest.apk, so each entry's bytes are its own name,
 * and certificateXml gives a template whose appIdentifier is empty. The generate test parses the
 * written certificate and compares its subject, issuer and two extensions with Main.generateAppId
 * for the same apk, package and version. The other tests cover usage output, unsigned archives
 * that must leave no file, and addCertFileToApk rewriting an archive.
 */
package com.talronor.certificategenerator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {
	@TempDir
	File dir;

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for the whole call and restored in finally, so a failing main does
		// not leave later tests printing into the buffer.
		System.setOut(new PrintStream(captured));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void helpOrWrongArgumentCountPrintsUsage() {
		assertTrue(run("-help").startsWith("Usage:"));
		assertTrue(run("generate-certificate", "app.apk").startsWith("Usage:"));
	}

	File certificateXml() throws Exception {
		File xml = new File(dir, "cert.xml");
		Files.writeString(xml.toPath(), "<certificate><appIdentifier/><entity><name>ACME</name></entity></certificate>");
		return xml;
	}

	@Test
	public void generateCertificateWritesSignedCertificateForTheApk() throws Exception {
		String apk = AppIdGeneratorTest.apk(new File(dir, "app.apk"), "SHA-256-Digest",
				"AndroidManifest.xml", "classes.dex").getPath();
		File crt = new File(dir, "app.crt");
		// Arguments are apk, package name, version code, template, output path, issuer and a
		// trailing value that ends up in the second extension checked below.
		String output = run("generate-certificate", apk, "com.example.app", "5", certificateXml().getPath(),
				crt.getPath(), "CN=Example Developer, O=Example", "DEV-42");
		assertEquals(crt.getPath() + " saved !", output.trim());

		String appId = Main.generateAppId(apk, "com.example.app", 5);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(crt));
		assertEquals("CN=APP_ID:" + appId, cert.getSubjectX500Principal().getName());
		// Comparing X500Name objects rather than strings keeps the check independent of how the
		// principal formats its name.
		assertEquals(new X500Name("CN=Example Developer, O=Example"),
				X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
		// getExtensionValue returns the DER OCTET STRING that wraps the extension value, so it is
		// unwrapped once and the inner bytes are read as UTF-8 text.
		String xml = new String(ASN1OctetString.getInstance(cert.getExtensionValue("1.3.6.1.4.1.41577.2.1"))
				.getOctets(), "UTF-8");
		// The empty appIdentifier from the template must now hold the id computed for this apk.
		assertTrue(xml.contains("<appIdentifier>" + appId + "</appIdentifier><entity><name>ACME</name>"), xml);
		assertEquals("DEV-42", new String(ASN1OctetString.getInstance(
				cert.getExtensionValue("1.3.6.1.4.1.41577.3.1")).getOctets(), "UTF-8"));
		// Verifying with the certificate's own public key shows it is self-signed.
		cert.verify(cert.getPublicKey());
	}

	@Test
	public void generateCertificateWritesNothingForAnUnsignedApk() throws Exception {
		File withoutManifest = new File(dir, "unsigned.apk");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(withoutManifest));
		zos.putNextEntry(new ZipEntry("classes.dex"));
		zos.close();
		File crt = new File(dir, "app.crt");
		// One archive has a manifest whose sections carry no digest, the other has no manifest at
		// all; both must print the message and leave no certificate file.
		for (File apk : List.of(AppIdGeneratorTest.apk(new File(dir, "app.apk"), "Content-Type", "classes.dex"),
				withoutManifest)) {
			// Six arguments, without the trailing value, are still run as a command, unlike the
			// two-argument call that prints usage.
			String output = run("generate-certificate", apk.getPath(), "com.example.app", "5",
					certificateXml().getPath(), crt.getPath(), "CN=Example Developer");
			assertTrue(output.startsWith("APK does not appear to be signed"), output);
			assertFalse(crt.exists());
		}
	}

	@Test
	public void addCertFileToApkReplacesCertificateAndDropsMetaInf() throws Exception {
		File apk = AppIdGeneratorTest.apk(new File(dir, "app.apk"), "SHA-256-Digest", "classes.dex",
				"assets/self-signed.ccc.crt", "res/main.xml");
		File crt = new File(dir, "new.crt");
		// The certificate entry in the output must hold exactly these bytes.
		Files.write(crt.toPath(), new byte[] { 48, -126, 1, 2, 3 });
		File output = new File(dir, "out.apk");
		Main.addCertFileToApk(apk, crt, output.getPath());

		List<String> names = new ArrayList<String>();
		ZipFile zip = new ZipFile(output);
		for (ZipEntry entry : Collections.list(zip.entries())) {
			names.add(entry.getName());
			byte[] expected = entry.getName().equals("assets/self-signed.ccc.crt") ? Files.readAllBytes(crt.toPath())
					: entry.getName().getBytes("UTF-8");
			assertArrayEquals(expected, zip.getInputStream(entry).readAllBytes(), entry.getName());
		}
		zip.close();
		// The manifest entry is gone, the other entries keep their order and content, and the
		// replaced certificate entry moves to the end.
		assertEquals(List.of("classes.dex", "res/main.xml", "assets/self-signed.ccc.crt"), names);

		// A second call with the same output path fails rather than overwriting the file written
		// above.
		Exception e = assertThrows(Exception.class, () -> Main.addCertFileToApk(apk, crt, output.getPath()));
		assertTrue(e.getMessage().endsWith("already exists !"), e.getMessage());
	}
}
