/*
 * Tests JarVerifier end to end by building small jars in a JUnit temporary folder, signing some
 * with keys from a PKCS12 test resource, and checking either the certificates collectCertificates
 * gathers or the exception it throws. The verify helper adds each file as a JarFile, then collects
 * into a fresh list. The signed helper builds a plain jar with jar and signs it with one alias's
 * key and chain.
 */
package pl.lorsaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jdk.security.jarsigner.JarSigner;

public class JarVerifierTest {
	/**
	 * Unlocks both the key store and each alias's private key.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();

	@TempDir
	File folder;

	@Test
	public void acceptsJarsSignedByTrustedSigner() throws Exception {
		List<X509Certificate> trusted = verify(signed("one.jar", "signer"), signed("two.jar", "signer"));
		// Both jars carry the same signer, so the HashSet collapses repeated certificates; four
		// distinct ones are expected.
		assertEquals(4, new HashSet<X509Certificate>(trusted).size());
	}

	@Test
	public void rejectsJarsThatAreNotSigned() throws Exception {
		// With no manifest at all, verification must fail before any entry is checked.
		File noManifest = jar("no-manifest.jar", false);
		JarException e = assertThrows(JarException.class, () -> verify(noManifest));
		assertEquals(noManifest.getPath() + " is not signed.", e.getMessage());

		File unsigned = jar("unsigned.jar", true);
		// The signed jar comes first, so the failure must come from the second, unsigned file.
		e = assertThrows(JarException.class, () -> verify(signed("signed.jar", "signer"), unsigned));
		assertEquals(unsigned.getPath() + " has unsigned entries", e.getMessage());
	}

	@Test
	public void rejectsSignersThatAreNotTrustedOrNotValid() throws Exception {
		File untrusted = signed("untrusted.jar", "untrusted");
		assertThrows(SecurityException.class, () -> verify(untrusted));
		File expired = signed("expired.jar", "expired");
		assertThrows(CertificateExpiredException.class, () -> verify(expired));
	}

	private List<X509Certificate> verify(File... files) throws Exception {
		JarVerifier verifier = new JarVerifier();
		for (File file : files) {
			verifier.addJarFile(new JarFile(file));
		}
		List<X509Certificate> trusted = new ArrayList<X509Certificate>();
		verifier.collectCertificates(trusted);
		return trusted;
	}

	private File jar(String name, boolean withManifest) throws IOException {
		File file = new File(folder, name);
		FileOutputStream output = new FileOutputStream(file);
		// An empty Manifest still writes a manifest, so only the missing signature distinguishes
		// these jars.
		try (JarOutputStream jar = withManifest ? new JarOutputStream(output, new Manifest()) : new JarOutputStream(output)) {
			for (String entry : new String[] { "a.txt", "sub/b.txt" }) {
				jar.putNextEntry(new JarEntry(entry));
				// Each entry's content is its own name, giving every entry non-empty data to sign.
				jar.write(entry.getBytes());
			}
		}
		return file;
	}

	private File signed(String name, String alias) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = getClass().getResourceAsStream("/signers.p12")) {
			store.load(input, PASSWORD);
		}
		// JarSigner needs the alias's chain as a CertPath, not as an array.
		CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain(alias)));
		File file = new File(folder, name);
		// The unsigned source is kept as "unsigned-" plus the name, beside the signed output.
		try (ZipFile unsigned = new ZipFile(jar("unsigned-" + name, true)); OutputStream output = new FileOutputStream(file)) {
			new JarSigner.Builder((PrivateKey) store.getKey(alias, PASSWORD), path).build().sign(unsigned, output);
		}
		return file;
	}
}
