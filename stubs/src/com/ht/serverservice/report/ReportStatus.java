/* Stand-in for the cloud client library (not in this repo): the state of a report entry. */
package com.ht.serverservice.report;

public enum ReportStatus {STATUS_SUCCEED, STATUS_FAILED, STATUS_ERROR}
