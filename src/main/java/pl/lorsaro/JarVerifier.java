/*
 * Verifies that signed JAR files were signed with certificates that chain to a fixed set of
 * trusted certificates loaded from class-path resources. Callers register jars with addJarFile,
 * then call collectCertificates, which loads the trusted certificates and checks each jar in the
 * order it was added. For each jar, verifyJar reads every relevant entry, checks the validity
 * dates of each newly seen signer certificate and passes those certificates to verifyCertificates.
 * verifyCertificates throws SecurityException unless each of them verifies against some trusted
 * key. All messages, resource names and suffixes come from the constants array, which the static
 * initializer builds once when the class loads.
 */
package pl.lorsaro;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.Timestamp;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import pl.com.kir.swing.BaseDialog;

public class JarVerifier {
	/**
	 * Jars are verified in the order they were added here.
	 */
	private List<JarFile> jarFiles = new ArrayList<JarFile>();
	private Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private static String tag;
	private static final String[] constants;

	static {
		// Holds the 14 strings decoded below, filled in order by count.
		String[] strings = new String[14];
		int count = 0;
		String text = "\010Hls\017\\\027' \000\0212\005\0063bZ\0273Z\025\010\0153 T\0018[\0145=\021\020vM\013&!\035\021%\013e$\034\03221\005|K\037\025\003\0066\024Gk\000 '\035\022?K\004&6TQ2\010@!s\035\007%]\0006s\026\015v\015\026r%\021\006?N\01477T\026/\010\021 &\007\0003LEw7TQ%\010\014! \001\0212\010\007+sQ\007sF\004\0067\001\022\017\\\027' \000\0212\005\0063aZ\0273Z\005pKgcM!{\0145=\021\006vK\000 '\035\022?K\004&6T\035%\010\013='T\000$]\026&6\020\004\006!\001\022\017\\\027' \000\0212\005\0063gZ\0273Z";
		int textLength = text.length();
		// Length of the first entry of the first block; later lengths are read from the text
		// itself.
		char entryLength = 4;
		int position = -1;

		setTag("");
		int mask = 23;
		int state = -1;

		// Two encoded blocks; each entry after the first one of a block is preceded by its length
		while (true) {
			// Steps past the length character (or, at the start, from -1 to 0) to the first
			// character of the entry.
			position++;
			char[] chars = text.substring(position, position + entryLength).toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 7) {
				case 0:
					key = 63;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 68;
					break;
				case 4:
					key = 99;
					break;
				case 5:
					key = 99;
					break;
				default:
					key = 65;
					break;
				}
				// Each character is XORed with mask^key, where the key cycles with period 7; for
				// example, at i=0 in the first block the factor is 23^63 = 40.
				chars[i] = (char) (chars[i] ^ (mask ^ key));
				i++;
			} while (i < chars.length);
			strings[count++] = new String(chars).intern();

			// Now points at the next entry's length character, or past the end of the text.
			position += entryLength;
			if (position < textLength) {
				entryLength = text.charAt(position);
				continue;
			}
			// state is -1 after the first block, so the second block is loaded; after the second
			// block, state is 0 and decoding stops.
			if (state == 0) {
				break;
			}
			text = "GCn<UTmGYt{U^}I\017\023XhoO^}JI|/\025X|\025";
			textLength = text.length();
			entryLength = 15;
			position = -1;
			// In the second block the factor at i=0 becomes 88^63 = 103.
			mask = 88;
			state = 0;
		}
		constants = strings;
	}

	public void addJarFile(JarFile file) {
		this.jarFiles.add(file);
	}
	
	
	public void collectCertificates(final Collection<X509Certificate> trustedCertificates) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		// Adds to the caller's collection, so any certificates it already held are trusted too.
		trustedCertificates.add(loadCertificate(constants[1]));
		trustedCertificates.add(loadCertificate(constants[7]));
		trustedCertificates.add(loadCertificate(constants[13]));
		trustedCertificates.add(loadCertificate(constants[11]));
		
		if (getTag() == null) {
			BaseDialog.setFlags(new String[1]);
		}
		for (JarFile jarFile : this.jarFiles) {
			verifyJar(jarFile, trustedCertificates);
		}
	}
	
	
	protected void verifyCertificates(Collection<X509Certificate> trustedCertificates, Collection<X509Certificate> entryCertificates) throws NoSuchAlgorithmException, NoSuchProviderException {
		int verifyCount = 0;
		// Each entry certificate must be verified by the public key of at least one trusted
		// certificate; the inner loop stops at the first key that works.
		for (X509Certificate entryCertificate: entryCertificates) {
			for (X509Certificate trustedCertificate : trustedCertificates) {
				try {
					entryCertificate.verify(trustedCertificate.getPublicKey());
					++verifyCount;
					
					System.out.printf(constants[5], entryCertificate.getSerialNumber(), 
							entryCertificate.getSubjectDN().getName(), entryCertificate.getIssuerDN().getName(),
							trustedCertificate.getSerialNumber(), trustedCertificate.getSubjectDN().getName(),
							trustedCertificate.getIssuerDN().getName());
					break;
				} catch (InvalidKeyException e) {
					// not signed by this certificate, try the next one
				} catch (CertificateException e) {
					// not signed by this certificate, try the next one
				} catch (SignatureException e) {
					// not signed by this certificate, try the next one
				}
			}
		}
		
		// Any entry certificate that no trusted key verified leaves the count short, and the check
		// fails.
		if (entryCertificates.size() != verifyCount) {
			throw new SecurityException(constants[9]);
		}
		
		if (BaseDialog.getFlags() == null) {
			setTag("");
		}
	}
	
	private void verifyJar(JarFile jarFile, Collection<X509Certificate> trustedCertificates) throws IOException, CertificateExpiredException, CertificateNotYetValidException, NoSuchAlgorithmException, NoSuchProviderException {
		
		Manifest jarManifest = jarFile.getManifest();
		if (jarManifest == null) {
			throw new JarException(jarFile.getName() + constants[12]);
		}
		
		// Shared across all entries of this jar, so each distinct signer certificate is checked
		// only once per jar, with equality decided by X509Certificate.equals.
		List<X509Certificate> knownSignerCertificates = new ArrayList<X509Certificate>();
		Enumeration<JarEntry> jarEntries = jarFile.entries();
		
		while (true) {
			if (!jarEntries.hasMoreElements()) {
				break;
			}
			JarEntry jarEntry = jarEntries.nextElement();
			if (jarEntry.isDirectory()) {
				continue;
			}
			
			// Skip entries with the excluded suffixes
			if (jarEntry.getName().toUpperCase().endsWith(constants[10])
					|| jarEntry.getName().toUpperCase().endsWith(constants[6])
					|| jarEntry.getName().toUpperCase().endsWith(constants[4])
					|| jarEntry.getName().toUpperCase().endsWith(constants[3])) {
				continue;
			}
			// JarFile checks an entry's signature only while its data is read, so getCodeSigners
			// is reliable only after the entry has been read to the end.
			readFully(jarFile.getInputStream(jarEntry));
			System.out.print("\n" + jarEntry.getName() + constants[0]);
			
			// Check also certificate
			CodeSigner[] entrySigners = jarEntry.getCodeSigners();
			if (entrySigners == null) {
				// Any unsigned entry that is not excluded rejects the whole jar.
				throw new JarException(jarFile.getName() + constants[2]);
			}
			for (CodeSigner entrySigner : entrySigners) {
				Collection<X509Certificate> unknownSignerCertificates = new ArrayList<X509Certificate>();
				Iterator<? extends java.security.cert.Certificate> certificateIterator = entrySigner.getSignerCertPath().getCertificates().iterator();
				while (certificateIterator.hasNext()) {
					X509Certificate signerCertificate = (X509Certificate) certificateIterator.next();
					
					if (!knownSignerCertificates.contains(signerCertificate)) {
						System.out.println(signerCertificate.getSubjectDN().toString());
						Timestamp timestamp = entrySigner.getTimestamp();
						
						// Without a timestamp, the certificate must be valid now; with one, it
						// must have been valid at signing time. Either check throws if the
						// certificate is expired or not yet valid.
						if (timestamp == null)
							signerCertificate.checkValidity();
						else {
							signerCertificate.checkValidity(timestamp.getTimestamp());
						}
						unknownSignerCertificates.add(signerCertificate);
						
						knownSignerCertificates.add(signerCertificate);
					}
				}
				
				if (unknownSignerCertificates.isEmpty() == false) {
					verifyCertificates(trustedCertificates, unknownSignerCertificates);
				}
			}
		}
	}
		
	/**
	 * Drains the stream in 8192-byte chunks until read returns -1 and always closes it, even if a
	 * read fails.
	 */
	private void readFully(InputStream input) throws IOException {
		try {
			byte[] b = new byte[8192];
			
			while (input.read(b) >= 0);
		}
		finally {
			input.close();
		}
	}
	
	private X509Certificate loadCertificate(String name) throws IOException, CertificateException {
		InputStream input = null;
		try {
			
			// Loaded relative to this class's package unless the name starts with a slash.
			input = JarVerifier.class.getResourceAsStream(name);
			
			// The certificate type passed to the factory comes from the decoded constants.
			return (X509Certificate) CertificateFactory.getInstance(constants[8]).generateCertificate(input);
		}
		finally {
			if (null != input)
				input.close();
		}
		
	}

	/**
	 * The tag is static, so it is shared by every JarVerifier instance.
	 */
	public static void setTag(String verifyTAG) {
		tag = verifyTAG;
	}

	public static String getTag() {
		return tag;
	}
		
}
