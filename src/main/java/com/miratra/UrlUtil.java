/*
 * Cleans a url string before it is requested.
 */
package com.miratra;

public class UrlUtil {
	/** Trims the url and escapes its spaces, which HttpGet refuses; null gives "". */
	public static String normalize(String url) {
		if (url == null) {
			return "";
		}
		// For example, " a b.png " becomes "a%20b.png".
		return url.trim().replace(" ", "%20");
	}
}
