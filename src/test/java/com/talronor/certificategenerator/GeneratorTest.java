/*
 * Exercises Generator.validateFields with one certificate XML per rule, each expected to fail with
 * a message starting with a given prefix, and then with a full XML that passes. It also checks
 * that generate yields certificates with positive serial numbers. The xml helper wraps a body in a
 * certificate element with a fixed appIdentifier.
 */
package com.talronor.certificategenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

public class GeneratorTest {
	static final String ISSUER = "CN=Example Developer";

	static String xml(String body) {
		return "<certificate><appIdentifier>do95gKBIfK7x67RxWnURfFJCfSCrbemMhyXHEAK5hrQ</appIdentifier>"
				+ body + "</certificate>";
	}

	static void assertRejected(String message, String issuer, String xml) {
		// Any exception type passes and only the message prefix is compared, so text after it,
		// such as the detail after "XML Validation: ", may vary.
		Exception e = assertThrows(Exception.class, () -> new Generator().validateFields(issuer, xml, null));
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

	@Test
	public void validateFieldsRejectsEachRuleWithItsMessage() {
		assertRejected("Please fill all fields to generate certificate.", "", xml(""));
		assertRejected("Issuer field doesn't contain mandatory common name (CN)", "O=Example", xml(""));
		assertRejected("XML Validation: ", ISSUER, xml("<unknown/>"));
		// Upper-case CCC is refused here while lower-case ccc passes in the next test, so the name
		// check depends on case.
		assertRejected("'CCC' entity name is not valid for self-signed certificates", ISSUER,
				xml("<entity><name>CCC</name></entity>"));
		assertRejected("Unable to find name tag in entity", ISSUER, xml("<entity/>"));
		// The same value written as 0x000A0000 is accepted below, so this rejection turns on the
		// lower-case hex digit.
		assertRejected("Application category value is invalid (0x000a0000)", ISSUER,
				xml("<appCategory>0x000a0000</appCategory>"));
		assertRejected("Video content category value is invalid (0x00000041)", ISSUER,
				xml("<displayInfo><contentCategory>0x00000041</contentCategory></displayInfo>"));
		assertRejected("Audio content category value is invalid (0x00000020)", ISSUER,
				xml("<audioInfo><contentCategory>0x00000020</contentCategory></audioInfo>"));
	}

	@Test
	public void validateFieldsAcceptsAFullCertificateXml() throws Exception {
		String xml = xml("<entity><name>ACME</name></entity><entity><name>ccc</name></entity>"
				+ "<appCategory>0x000A0000</appCategory>"
				+ "<displayInfo><contentCategory>0x8001003F</contentCategory></displayInfo>"
				+ "<audioInfo><contentCategory>0x80000000</contentCategory></audioInfo>");
		assertEquals(true, new Generator().validateFields(ISSUER, xml, null));
	}

	@Test
	public void generateGivesPositiveSerialNumbers() {
		// Twelve tries make a serial whose sign varies between calls likely to show up as zero or
		// negative at least once; a signum of 1 means strictly positive.
		for (int i = 0; i < 12; ++i) {
			X509Certificate cert = new Generator().generate(ISSUER, xml(""), null, "appId");
			assertEquals(1, cert.getSerialNumber().signum(), cert.getSerialNumber().toString());
		}
	}
}
