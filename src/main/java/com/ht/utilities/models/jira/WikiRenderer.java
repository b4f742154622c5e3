/*
 * Builds an issue text in Jira wiki markup: each title is a heading line and each text follows it
 * as it is. getEncodedStr escapes backslashes and double quotes, so the same text can be used
 * inside a quoted search phrase and as the description.
 */
package com.ht.utilities.models.jira;

public class WikiRenderer {

	private StringBuilder mContent = new StringBuilder();

	public void addTitle(String title) {
		mContent.append("h3. ").append(title).append("\n");
	}

	public void addText(String text) {
		mContent.append(text).append("\n");
	}

	public String getEncodedStr() {
		return mContent.toString().replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
