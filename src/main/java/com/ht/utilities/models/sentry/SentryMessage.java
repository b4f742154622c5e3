/*
 * Carries the issues that a Sentry send gave back; the list is empty when nothing was sent.
 */
package com.ht.utilities.models.sentry;

import java.io.Serializable;
import java.util.List;

public class SentryMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SentryIssue> mIssueLst;

	public SentryMessage(List<SentryIssue> issueLst) {
		this.mIssueLst = issueLst;
	}

	public List<SentryIssue> getIssues() {
		return this.mIssueLst;
	}
}
