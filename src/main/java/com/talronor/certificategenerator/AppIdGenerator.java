package com.talronor.certificategenerator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 *         A class used for generation of the appId hash of Android packages.
 */
public class AppIdGenerator {

    /**
     * URL-safe Base64 alphabet: '-' and '_' sit at indices 62 and 63 in place of '+' and '/'.
     * base64Encode adds no '=' padding.
     */
    private static final int[] BASE64_LOOKUP = new int[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
            'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '-', '_' };
    public static final String HASH_ALGORITHM = "SHA-256";
    public static final String ML_CERT_PATH = "assets/self-signed.ccc.crt";
    public static final String META_INF_PATH = "META-INF/";

    // Markers inserted into the digest around the main manifest section and each file
    public static final String START_MANIFEST_MAIN = "startManifestMain";
    public static final String END_MANIFEST_MAIN = "endManifestMain";
    public static final String START_FILE = "startFile";
    public static final String END_FILE = "endFile";

    /**
     * Packs up to three bytes big-endian into 24 bits and emits one 6-bit character per input byte
     * plus one. So 1, 2 or 3 bytes give 2, 3 or 4 characters. A 32-byte SHA-256 digest gives 10
     * full groups (40 chars) plus 2 leftover bytes (3 chars), 43 characters in all. Empty input
     * gives an empty string.
     */
    private static String base64Encode(final byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int bendian = (data[i] & 0xFF) << 16;
            int len = 2;
            if (i + 1 < data.length) {
                bendian += (data[i + 1] & 0xFF) << 8;
                len += 1;
            }
            if (i + 2 < data.length) {
                bendian += (data[i + 2] & 0xFF);
                len += 1;
            }
            for (int ii = 0; ii < 4; ++ii) {
                if (len > 0) {
                    // Offset runs 18, 12, 6, 0, taking the 6-bit groups from most to least
                    // significant.
                    int offset = 6 * (3 - ii);
                    int mask = 63 << offset;
                    int lut = bendian & mask;
                    lut >>= offset;
                    sb.appendCodePoint(BASE64_LOOKUP[lut]);
                }
                len -= 1;
            }
        }
        return sb.toString();
    }

    /**
     * Fixed 8 bytes, big-endian; e.g. 5 becomes 00 00 00 00 00 00 00 05. Negative values keep
     * their two's-complement bytes.
     */
    private static byte[] longToBytes(final long x) {
        final byte[] buf = new byte[8];
        final long mask8ones = 255;

        for (int i = 0; i < buf.length; ++i) {
            buf[i] = (byte) (mask8ones & (x >> (8 * (7 - i))));
        }
        return buf;
    }

    /**
     * The UTF-8 byte-length prefix keeps consecutive strings apart: ("ab","c") and ("a","bc") feed
     * different bytes. The length counts bytes, not chars.
     */
    private static void addStringToDigest(final String s, final MessageDigest md) throws UnsupportedEncodingException {
        final byte[] b = s.getBytes("UTF-8");
        md.update(longToBytes(b.length));
        md.update(b);
    }

    /**
     * Keys are sorted so the digest does not depend on attribute order in the manifest.
     * String.compareTo makes the order case-sensitive. Returns true if any key ends with
     * "-Digest".
     */
    private static boolean addAttribsToDigest(final Attributes attribs, MessageDigest md)
            throws UnsupportedEncodingException {
        boolean signed = false;

        // Sort the attributes by key name
        List<String> keys = new ArrayList<String>();
        for (Object key : attribs.keySet()) {
            keys.add(key.toString());
        }
        Collections.sort(keys);

        for (String key : keys) {
            String value = attribs.getValue(key);
            // A missing value is hashed as an empty string, so it cannot be told apart from an
            // empty value.
            if (value == null) {
                value = "";
            }

            // An abuse of notation here: attribute names ending with 'Digest'
            // actually
            // represent a digest, not a full signature. Thus if such attributes
            // appear
            // in the list of attributes then we know the APK has been signed
            // (like it or not)
            if (key.endsWith("-Digest")) {
                signed = true;
            }

            addStringToDigest(key, md);
            addStringToDigest(value, md);
        }
        return signed;
    }

    /**
     * Various reasons why appId generation may fail.
     */
    public static class DuplicateFilenameException extends Exception {
        public DuplicateFilenameException(String filename) {
            super("Duplicate filename in the APK: " + filename);
        }
    }

    public static class NotSignedException extends Exception {
        public NotSignedException(String filename) {
            super("File has no signature: " + filename);
        }
    }

    /**
     * Calculates the app ID hash for the given APK (package file).
     */
    public static String calculateAppId(String packageId, long versionCode, File apkFile)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, IOException, NotSignedException,
            DuplicateFilenameException {

        // Digest input order is fixed: package id, version code, main manifest section between
        // markers, then each application entry in name order. Changing any step or marker string
        // changes every appId.
        final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);

        addStringToDigest(packageId, md);
        // The version code goes in as 8 raw bytes without a length prefix. The fixed width keeps
        // it unambiguous.
        md.update(longToBytes(versionCode));

        final JarFile jarFile = new JarFile(apkFile);

        try {
            addStringToDigest(START_MANIFEST_MAIN, md);
            // The signed flag of the main section is ignored; only per-entry sections must carry a
            // digest. Without a manifest the main section is empty and the first entry is unsigned.
            Manifest manifest = jarFile.getManifest();
            addAttribsToDigest(manifest == null ? new Attributes() : manifest.getMainAttributes(), md);
            addStringToDigest(END_MANIFEST_MAIN, md);

            List<JarEntry> files = new ArrayList<JarEntry>();
            Enumeration<JarEntry> entryEnum = jarFile.entries();
            while (entryEnum.hasMoreElements()) {
                files.add(entryEnum.nextElement());
            }
            // Sorting makes the hash independent of entry order in the archive. It also puts equal
            // names next to each other for the duplicate check below.
            Collections.sort(files, ENTRY_COMPARATOR);

            String lastFilename = null;

            for (JarEntry ent : files) {

                // Check for duplicate file names
                if (ent.getName().equals(lastFilename)) {
                    throw new DuplicateFilenameException(lastFilename);
                } else {
                    lastFilename = ent.getName();
                }

                // Skip files that are not part of the application
                if (ent.getName().equals(ML_CERT_PATH) || ent.getName().startsWith(META_INF_PATH)) {
                    continue;
                }

                // Add the file to the digest
                addStringToDigest(START_FILE, md);
                addStringToDigest(ent.getName(), md);
                Attributes attributes = ent.getAttributes();
                boolean signed = attributes != null && addAttribsToDigest(attributes, md);
                // One entry without a manifest section or without a "-Digest" attribute in it aborts
                // the whole calculation.
                if (!signed) {
                    throw new NotSignedException(ent.getName());
                }
                addStringToDigest(END_FILE, md);
            }

            // Calculate and return the hash as a base64-encoded string
            return base64Encode(md.digest());
        } finally {
            jarFile.close();
        }
    }

    /**
     * Comparator for sorting JAR entries based on file names
     */
    private static final Comparator<JarEntry> ENTRY_COMPARATOR = new Comparator<JarEntry>() {
        @Override
        public int compare(JarEntry f1, JarEntry f2) {
            // Plain String order by UTF-16 code units. Any change here changes the digest order
            // and thus the appId.
            return f1.getName().compareTo(f2.getName());
        }
    };
}
