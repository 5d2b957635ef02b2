// Stand-in for the Adad ad service's library, which is not served here: it only keeps whether the
// app turned ads off. It shows no ads.
package ir.adad;

public class Adad {
	static boolean disabled;

	public static void setDisabled(boolean disabled) {
		Adad.disabled = disabled;
	}
}
