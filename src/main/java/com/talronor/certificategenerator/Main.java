/*
 * Command-line entry that turns an APK, a package name, a version code, a certificate XML template
 * and an issuer into a self-signed certificate file. main computes the app ID from the APK through
 * AppIdGenerator and writes it into the template's appIdentifier element. It then hands the filled
 * XML to Generator for validation, signing and saving, in that order. A failure at any step is
 * printed and ends the run. addCertFileToApk separately copies an APK into a new file without its
 * META-INF entries or an earlier certificate, and adds a certificate file at the fixed asset path.
 */
package com.talronor.certificategenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 *         Console (no GUI) App that generates certificates
 */
public class Main {
	public static void main(String[] args) {

		try {
			// Accepts 7 or 8 arguments. args[0] is a command word that is otherwise not read, and
			// "-help" in that position prints the usage even when the count is valid.
			if (args.length>8 || args.length<7 || args[0].equals("-help")) {
				System.out.println("Usage:");
				System.out.println("\tdeveloperid is optional");
				System.out.println("\tgenerate-certificate pathtoapk.apk packageName versionCode pathtocertificatexml.xml certificateoutputfile.crt issuer developerid");
				System.out.println("");
				return;
			}
			
			
			String apkPath = args[1];
			String packageName = args[2];
			// Parsed as an int and widened to long inside calculateAppId, which feeds it to the
			// digest as 8 big-endian bytes; e.g. 3 becomes seven zero bytes followed by 03.
			int versionCode = Integer.parseInt(args[3]);
	
			String certXmlPath = args[4];
			String certOutputFile = args[5];
			// The app ID must exist before the XML is filled in, because both validation and
			// signing use the filled XML.
			String appId = generateAppId(apkPath,packageName,versionCode);
			String xmlRaw  = readXml(certXmlPath);
			String xmlFilled = updateXML(appId,xmlRaw);
			String edtIssuer = args[6];
			String edtDevId = null;
			
			if (args.length>7) {
				edtDevId = args[7];
			}
			
			Generator generator = new Generator();
			// Throws on the first invalid field, which skips generation and saving.
			generator.validateFields(edtIssuer,xmlFilled,edtDevId);
	
			X509Certificate cert = generator.generate(edtIssuer,xmlFilled,edtDevId,appId);
			Generator.saveCertToDERFile(cert,new File(certOutputFile));
			System.out.println(certOutputFile + " saved !");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Every failure, an unsigned APK included, is printed and turned into a null return instead of
	 * an exception.
	 */
	public static String generateAppId(String apkPath,String packageName, int versionCode) throws Exception {
		String appId ="";
		try {
			appId = AppIdGenerator.calculateAppId(packageName,versionCode,new File(apkPath));
		} catch (AppIdGenerator.NotSignedException e) {
			System.out.println("APK does not appear to be signed");
			e.printStackTrace();
			return null;
		} catch (Throwable e) {
			System.out.println("Failed to generate app ID");
			e.printStackTrace();
			return null;
		}
		return appId;
	}
	
	/**
	 * Reads the whole file in 1024-char chunks using the platform default charset; a missing file
	 * raises FileNotFoundException with no message.
	 */
	public static String readXml(String path) throws IOException {
		File file = new File(path);
		String result="";
		if (file.exists()) {
			char[] buf = new char[1024];
			StringBuffer output = new StringBuffer();
			
			BufferedReader reader = new BufferedReader(new FileReader(path));
			int readed = 0;
			while ((readed=reader.read(buf))>0) {
				output.append(String.valueOf(buf,0,readed));
			}
			reader.close();
			result = output.toString();
		} else {
			throw new FileNotFoundException();
		}
		return result;
	}
	public static String updateXML(String appID,String xml) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        StringWriter sw = new StringWriter();
        // Parsed from bytes in the platform default charset. If the document has no appIdentifier
        // element, item(0) returns null and the setTextContent call below throws.
        Document doc = dbFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
        doc.getDocumentElement().normalize();
        Node appIdentifier = doc.getElementsByTagName("appIdentifier").item(0);
        // Replaces all children of the first appIdentifier element with a single text node holding
        // the app ID.
        appIdentifier.setTextContent(appID);
        // An identity transform serialises the modified DOM back to text.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(sw);
        Source input = new DOMSource(doc);
        transformer.transform(input, output);
        return sw.toString();
	}
	public static void addCertFileToApk(File apk, File certFile, String outputApk)
			throws Exception {
		byte[] buf = new byte[1024];
		String absPath = apk.getAbsolutePath();
		String apkName = apk.getName();
		File destinationFile = null;
		// Without an output path, the copy is placed next to the source with "devcert_" prefixed,
		// e.g. /tmp/app.apk becomes /tmp/devcert_app.apk.
		if (outputApk == null) {
			destinationFile = new File(absPath.replace(apkName, "devcert_"	+ apkName));
		} else {
			destinationFile = new File(outputApk);
		}
		// createNewFile checks for and creates the destination in one step, so an existing file is
		// never overwritten.
		if (destinationFile.createNewFile() == false) {
			throw new Exception(destinationFile.getPath() + " already exists !");
		}
		JarInputStream jis = new JarInputStream(new FileInputStream(apk));
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(destinationFile));
		for (JarEntry entry = jis.getNextJarEntry(); entry != null; entry = jis.getNextJarEntry()) {
			String name = entry.getName();
			// Drops the same entries AppIdGenerator skips, the old certificate and everything
			// under META-INF, so no signature data is carried into the copy.
			if (!name.equals(AppIdGenerator.ML_CERT_PATH) && !name.startsWith(AppIdGenerator.META_INF_PATH)) {
				jos.putNextEntry(new JarEntry(entry));
				int count;
				while ((count = jis.read(buf)) > 0) {
					jos.write(buf, 0, count);
				}
			}
		}
		jis.close();
		InputStream is = new FileInputStream(certFile);
		// The certificate is added as the last entry, always under the fixed asset path, whatever
		// the input file is called.
		jos.putNextEntry(new ZipEntry(AppIdGenerator.ML_CERT_PATH));
		int count;
		while ((count = is.read(buf)) > 0) {
			jos.write(buf, 0, count);
		}
		jos.closeEntry();
		is.close();
		jos.close();
	}
}
