/*
 * An issue the crash reporter sent, known by the id of its event.
 */
package com.ht.utilities.models.sentry;

import java.io.Serializable;

public class SentryIssue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mId;

	public SentryIssue(String id) {
		this.mId = id;
	}

	public String getId() {
		return this.mId;
	}
}
