package com.meltalix.ebook.arbaeen;

/** Cleans post content stored with escaped line breaks, CDATA marks and zero-width non-joiners. */
public class postHelper {
	public static String sanString(String content) {
		// This replaces the two-character texts \n and \r, not real line breaks.
		return content.replace("\\n", "<br/>").replace("\\r", "").replace("<![CDATA[", "").replace("]]>", "").replaceAll("\\&zwnj\\;", " ");
	}
}
