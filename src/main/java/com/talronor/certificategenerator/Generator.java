/*
 * Builds and signs a self-signed X.509 certificate that carries an application's manifest XML, and
 * checks that XML before signing. A caller constructs a Generator, which fills the category table.
 * It then calls validateFields on the issuer and the filled-in XML, passes the same values to
 * generate, and writes the result with saveCertToDERFile. generate assembles the to-be-signed
 * structure itself, streams its DER encoding into the nested Signer, and wraps the resulting
 * signature into a certificate. The category table and the two content masks are the only instance
 * state, and only validateFields reads them.
 */
package com.talronor.certificategenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Generator {
	/**
	 * Keys are exact strings of "0x" followed by eight uppercase hex digits, so "0x000A0001" is
	 * accepted while "0x000a0001" or a value with surrounding spaces is rejected.
	 */
	HashMap<String,String> applicationCategories = new HashMap<String,String>();
	// allowed content category bits (0x8001003F and 0x8000001F, sign-extended)
	long videoContentCategoriesBitmask = -2147418049L;
	/**
	 * A value passes only if it has no bits outside its mask. For video, "0x3" gives 3 & mask = 3
	 * and passes, while "0x40" gives 0x40 & mask = 0 and fails. Because bits 32 to 63 are set in
	 * both masks, "-1" fails: -1 & mask equals the mask, not -1.
	 */
	long audioContentCategoriesBitmask = -2147483617L;

	Generator() {
		applicationCategories.put("0x00000000", "Unknown Application");
		applicationCategories.put("0x00010000","General UI Framework");
		applicationCategories.put("0x00010001","Home screen / Start-up Screen");
		applicationCategories.put("0x00010002","Menu");
		applicationCategories.put("0x00010003","Notification");
		applicationCategories.put("0x00010004","Application listing");
		applicationCategories.put("0x00010005","Settings");

		applicationCategories.put("0x00020000","General Phone call application");
		applicationCategories.put("0x00020001","Contact list");
		applicationCategories.put("0x00020002","Call log");

		applicationCategories.put("0x00030000","General Media applications");
		applicationCategories.put("0x00030001","Music");
		applicationCategories.put("0x00030002","Video");
		applicationCategories.put("0x00030003","Gaming");
		applicationCategories.put("0x00030004","Image");

		applicationCategories.put("0x00040000","General Messaging applications");
		applicationCategories.put("0x00040001","SMS");
		applicationCategories.put("0x00040002","MMS");
		applicationCategories.put("0x00040003","Email");

		applicationCategories.put("0x00050000","General Navigation");

		applicationCategories.put("0x00060000","General Browser");
		applicationCategories.put("0x00060001","Application Store");

		applicationCategories.put("0x00070000","General Productivity");
		applicationCategories.put("0x00070001","Document Viewer");
		applicationCategories.put("0x00070002","Document Editor");

		applicationCategories.put("0x00080000","General Information");
		applicationCategories.put("0x00080001","News");
		applicationCategories.put("0x00080002","Weather");
		applicationCategories.put("0x00080003","Stocks");
		applicationCategories.put("0x00080004","Travel");
		applicationCategories.put("0x00080005","Sports");
		applicationCategories.put("0x00080006","Clock");

		applicationCategories.put("0x00090000","General Social Networking");

		applicationCategories.put("0x000A0000","General Personal Information Management");
		applicationCategories.put("0x000A0001","Calendar");
		applicationCategories.put("0x000A0002","Notes");

		applicationCategories.put("0xF0000000","General UI less applications");
		applicationCategories.put("0xF0000001","Server functionality (use protocolID to identify the server protocol)");
		applicationCategories.put("0xF0000002","Client functionality (use protocolID to identify the client protocol)");
		applicationCategories.put("0xF0000010","Voice Command Engine (MUST only be used in RTP header extensions)");
		applicationCategories.put("0xF0000020","Conversational Audio\t(MUST only be used in RTP header extensions)");

		//this Application Category MUST only be used by native MirrorLink clients
		applicationCategories.put("0xF000FFFF","Switch to MirrorLink Client native UI");

		// Adds the whole 0xFFFE0000 to 0xFFFEFFFF range one key at a time, 65536 entries; %04X
		// pads to four uppercase digits, e.g. i = 0x1A gives "0xFFFE001A".
		for (int i = 0x0000;i<=0xFFFF;++i) {
			applicationCategories.put(String.format("0xFFFE%04X", i),"Testing & Certification");
		}

		applicationCategories.put("0xFFFF0000","General System");
		applicationCategories.put("0xFFFF0001","PIN input for Device unlock");
		applicationCategories.put("0xFFFF0002","Bluetooth PIN code Input");
		applicationCategories.put("0xFFFF000F","Other password input");
		applicationCategories.put("0xFFFF0010","Voice Command Confirmation");
	}

	/**
	 * @param issuerRdn        distinguished name of the certificate's issuer
	 * @param manifestAndLayout manifest and layout XML file contents
	 * @param developerID      certificate's developerID, can be null
	 * @param appID            certificate's application Id
	 * @return the X509Certificate generated. If generation of
	 * the certificate failed for some reason it will return Null.
	 */
	public X509Certificate generate(String issuerRdn,String manifestAndLayout,String developerID, String appID) {

		// Stays null if any step below throws; the exception is printed and not rethrown, so
		// callers receive null instead of an error.
		X509Certificate result = null;
		try {
			// Registers the provider in the JVM-wide list; on later calls it is already installed
			// and the list is left unchanged.
			Security.addProvider(new BouncyCastleProvider());
			X500Name issuer = new X500Name(issuerRdn);
			// The subject holds only a common name built from the app ID, while the issuer name
			// comes from the caller, even though the certificate is signed with its own fresh key.
			X500Name subject = new X500Name("CN=APP_ID:"+appID);
			Date notBefore = new Date();
			
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			//10 years certificate validity
			c.add(Calendar.YEAR, 10);


			Date notAfter = c.getTime();
			SecureRandom random = new SecureRandom();
			// Generate our own keypair
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			keyPairGen.initialize(2048, random);
			// A new 2048-bit RSA key pair is made on every call and the private key is not kept,
			// so no later certificate is signed with the same key.
			KeyPair subjectPair = keyPairGen.generateKeyPair();


			// Signer returns an algorithm identifier only for this exact name, and both the inner
			// and outer signature algorithm fields below come from it.
			Signer signer = new Signer(subjectPair.getPrivate(), "SHA512withRSA");

			V3TBSCertificateGenerator v3 = new V3TBSCertificateGenerator();
			// Masking with Long.MAX_VALUE clears the sign bit, so the serial is a random
			// non-negative value of up to 63 bits.
			v3.setSerialNumber(new ASN1Integer(random.nextLong() & Long.MAX_VALUE));
			v3.setIssuer(issuer);
			v3.setStartDate(new Time(notBefore));
			v3.setEndDate(new Time(notAfter));
			v3.setSubject(subject);
			SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(
					subjectPair.getPublic().getEncoded());
			v3.setSubjectPublicKeyInfo(publicKeyInfo);
			// The algorithm named inside the signed data must match the outer one added after
			// signing; both come from the same signer call.
			v3.setSignature(signer.getAlgorithmIdentifier());

			ASN1ObjectIdentifier id = new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.1");//manifestAndLayout
			// Non-critical extension whose octet string holds the raw bytes of the XML text in the
			// platform default charset, not a nested ASN.1 structure.
			Extension ext = new Extension(id, false, manifestAndLayout.getBytes());
			List<Extension> exts = new ArrayList<Extension>();
			exts.add(ext);
			// A null or empty developer ID leaves the certificate with only the manifest
			// extension.
			if (developerID!=null && !developerID.isEmpty()) {
				ASN1ObjectIdentifier id2 = new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.3.1");//developerID
				Extension ext2 = new Extension(id2, false, developerID.getBytes());
				exts.add(ext2);
			}

			v3.setExtensions(new Extensions(exts.toArray(new Extension[exts.size()])));


			TBSCertificate tbsCert = v3.generateTBSCertificate();

			// The stream is the Signer's in-memory buffer, so writing the DER-encoded TBS
			// certificate only collects its bytes; closing it does not clear them, and
			// getSignature then signs exactly those bytes.
			OutputStream sOut = signer.getOutputStream();
			DEROutputStream dOut = new DEROutputStream(sOut);
			dOut.writeObject(tbsCert);
			sOut.close();

			byte[] signature = signer.getSignature();

			// The certificate sequence must hold, in this order, the signed data, the signature
			// algorithm and the signature bits.
			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(tbsCert);
			v.add(signer.getAlgorithmIdentifier());
			v.add(new DERBitString(signature));

			X509CertificateHolder cert = new X509CertificateHolder(
					Certificate.getInstance(new DERSequence(v)));

			result = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(cert);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Writes the certificate's DER encoding to output, replacing any existing content.
	 * Try-with-resources closes the stream even if the write fails, and any failure, including a
	 * null certificate, is printed rather than thrown.
	 */
	public static void saveCertToDERFile(X509Certificate crt,File output) {
		try {
			byte[] buf = crt.getEncoded();
			try (OutputStream os = new FileOutputStream(output)) {
				os.write(buf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks run in a fixed order, and the first failure throws an Exception whose message names
	 * the problem; true is returned only when all of them pass. Schema validation comes first, so
	 * the DOM checks below work on XML whose structure the schema has accepted.
	 */
	boolean validateFields(String edtIssuer,String xml,String edtDevId) throws Exception {
		// field validation
		if (edtIssuer.isEmpty() || xml.isEmpty()) {
			throw new Exception("Please fill all fields to generate certificate.");
		}

		// check issuer validation
		if (!edtIssuer.contains("CN=")) {
			throw new Exception("Issuer field doesn't contain mandatory common name (CN)");
		}
		//validate manifest
		File manifestXsdFile = new File("app_cert_schema.xsd");
		
		// A schema file in the working directory takes precedence over the copy bundled on the
		// classpath.
		StreamSource manifestXsdStream = null;
		if (manifestXsdFile.exists()) {
			manifestXsdStream = new StreamSource(manifestXsdFile);
		} else {
			InputStream xsdStream = this.getClass().getResourceAsStream("/app_cert_schema.xsd");
			manifestXsdStream =  new StreamSource(xsdStream);
		}
		
		
		
		StreamSource manifestXmlStream = new StreamSource(new StringReader(xml));

		SchemaFactory schemaFactory = SchemaFactory
				.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			Schema schema = schemaFactory.newSchema(manifestXsdStream);
			Validator validator = schema.newValidator();
			// An empty value permits no protocol for fetching external DTDs during validation.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.validate(manifestXmlStream);
		} catch (Exception e) {
			// Any parser or validation error is rethrown carrying only its message, so the caller
			// sees one exception type for every schema problem.
			throw new Exception("XML Validation: " + e.getMessage());
		}


		//additional validation of xml - entityName cannot be CCC
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// getElementsByTagName searches all descendants, so every entity element in the document
		// is checked and each must contain a name element. Only the first name inside it is
		// compared, exactly and without trimming.
		NodeList entityNames = doc.getElementsByTagName("entity");
		for(int i=0;i<entityNames.getLength();++i) {
			Element e = (Element)entityNames.item(i);
			Node entityName = e.getElementsByTagName("name").item(0);
			if (entityName!=null) {
				if(entityName.getTextContent().equals("CCC")) {
					throw new Exception("'CCC' entity name is not valid for self-signed certificates");
				}
			} else {
				throw new Exception("Unable to find name tag in entity");
			}
		}
		
		//additional validation of xml - appCategory is in allowed categories list
		Node appCategory = doc.getElementsByTagName("appCategory").item(0);
		if (appCategory != null) {
			String category = appCategory.getTextContent();
			if (!applicationCategories.containsKey(category)) {
				throw new Exception("Application category value is invalid (" +category +")");
			}
		}
		
		//additional validation of xml - video contentCategory has proper value
		Element displayInfo = (Element)doc.getElementsByTagName("displayInfo").item(0);
		if (displayInfo != null) {
			Node contentCategory = displayInfo.getElementsByTagName("contentCategory").item(0);
			if (contentCategory != null) {
				String stringBitmask = contentCategory.getTextContent();
				// Long.decode accepts "0x", "#" and leading-zero octal forms as well as decimal;
				// any other text throws NumberFormatException, which leaves this method unwrapped.
				long bitmask = Long.decode(stringBitmask);
				if ((bitmask & videoContentCategoriesBitmask) != bitmask) { 
					throw new Exception("Video content category value is invalid (" + stringBitmask + ")");
				}
			}
		}	
		
		//additional validation of xml - audio contentCategory has proper value
		Element audioInfo = (Element)doc.getElementsByTagName("audioInfo").item(0);
		if (audioInfo != null) {
			Node contentCategory = audioInfo.getElementsByTagName("contentCategory").item(0);
			if (contentCategory != null) {
				String stringBitmask = contentCategory.getTextContent();
				long bitmask = Long.decode(stringBitmask);
				// Same test against the audio mask: "0x1F" passes, while "0x20" fails because bit
				// 5 is outside 0x8000001F.
				if ((bitmask & audioContentCategoriesBitmask) != bitmask) { 
					throw new Exception("Audio content category value is invalid (" + stringBitmask + ")");
				}
			}
		}	
		return true;
	}
	/**
	 * Simply puts underlying digital signatures when requested
	 */
	private static class Signer implements ContentSigner {
		/**
		 * Built once and shared by all instances; the identifier is encoded without a parameters
		 * field.
		 */
		private static final AlgorithmIdentifier PKCS1_SHA512_WITH_RSA_OID = 
				new AlgorithmIdentifier( new ASN1ObjectIdentifier("1.2.840.113549.1.1.13") );

		private Signature signature;

		/**
		 * Collects every byte written through getOutputStream. getSignature signs the whole buffer
		 * in one pass, so all writes must finish before it is called.
		 */
		private ByteArrayOutputStream buf = new ByteArrayOutputStream();

		/**
		 * An unknown algorithm name or an unusable key surfaces as an IllegalArgumentException
		 * that carries only the original message.
		 */
		public Signer(PrivateKey key, String signingAlgorithm) {
			try {
				signature = Signature.getInstance( signingAlgorithm );
				signature.initSign( key );
			} catch ( GeneralSecurityException e ) {
				throw new IllegalArgumentException( e.getMessage() );
			}
		}

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			// only SHA512withRSA has an identifier
			if (signature.getAlgorithm().equals("SHA512withRSA")) {
				return PKCS1_SHA512_WITH_RSA_OID;
			} else {
				return null;
			}
		}

		@Override
		public OutputStream getOutputStream() {
			return buf;
		}

		@Override
		public byte[] getSignature() {
			try {
				// Feeds the whole buffer to the Signature at once, and sign() returns the
				// signature and resets the object; on failure the trace is printed and null is
				// returned.
				signature.update( buf.toByteArray() );
				return signature.sign();
			} catch ( GeneralSecurityException e ) {
				e.printStackTrace();
				return null;
			}
		}

	}
}
