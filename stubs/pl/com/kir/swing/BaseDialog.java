// Stand-in for BaseDialog of KIR's Swing library, which no registry serves: only the two members JarVerifier calls.
package pl.com.kir.swing;

public class BaseDialog {
	private static String[] flags;

	public static void setFlags(String[] newFlags) {
		flags = newFlags;
	}

	public static String[] getFlags() {
		return flags;
	}
}
