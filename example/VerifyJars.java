import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import pl.lorsaro.JarVerifier;

// A caller's part: hands JarVerifier the jars named on the command line and has them checked.
public class VerifyJars {
	public static void main(String[] args) throws Exception {
		JarVerifier verifier = new JarVerifier();
		for (String name : args) {
			// Opening a jar that is missing or unreadable throws here, before any verification
			// runs.
			verifier.addJarFile(new JarFile(name));
		}
		List<X509Certificate> trusted = new ArrayList<X509Certificate>();
		try {
			verifier.collectCertificates(trusted);
		} catch (Exception e) {
			// Any verification failure prints the exception and exits with status 1.
			System.err.printf("%n%s%n", e);
			System.exit(1);
		}
		System.out.printf("%nVerified %d jars against %d trusted certificates%n", args.length, trusted.size());
	}
}
