/*
 * URL checks. trusted needs https, the fixed classroom host, no user info and the default or 443
 * port. externalHttps needs only https, a host and no user info. Any parse error yields false.
 */
package uk.solvizo.onelesson.teacher;

import java.net.URI;

public final class OriginPolicy {
	public static String HOME = "https://classroom.example/?teacherApp=1";
	public static String serverOrigin = "https://classroom.example";

	/** Always rejects a server override. */
	public static void setLanServer(String value) {
		throw new IllegalArgumentException();
	}

	public static boolean trusted(String value) {
		try {
			URI uri = new URI(value);
			return "https".equalsIgnoreCase(uri.getScheme()) && "classroom.example".equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception ignored) {
			return false;
		}
	}

	public static boolean externalHttps(String value) {
		try {
			URI uri = new URI(value);
			return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null;
		} catch (Exception ignored) {
			return false;
		}
	}
}
