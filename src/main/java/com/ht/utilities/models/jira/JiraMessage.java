/*
 * Carries the outcome of a Jira task to a listener or a blocking caller: a result status, a
 * report, the issues found or changed, and error texts. getResult(int) turns a numeric status code
 * into a result.
 */
package com.ht.utilities.models.jira;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JiraMessage implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private TaskMessage.Result mResult;
	private Report mReport;
	
	private List<JiraIssue> mIssueLst;
	private List<String> mTaskErrorLst;

	/**
	 * Starts with empty, growable lists, so callers can read or add to them without a null check.
	 */
	public JiraMessage(TaskMessage.Result result,
			           Report report) {
		this.mResult = result;
		this.mReport = report;

		this.mIssueLst = new ArrayList<JiraIssue>();
		this.mTaskErrorLst = new ArrayList<String>();
	}
	
	/**
	 * Keeps the given lists as they are, and stores null if null is passed.
	 */
	public JiraMessage(TaskMessage.Result result, 
			           List<JiraIssue> issueLst,
			           List<String> taskErrorLst,
			           Report report){
		this.mResult = result;
		this.mReport = report;
		this.mIssueLst = issueLst;
		this.mTaskErrorLst = taskErrorLst;
	}
	
	public TaskMessage.Result getResult(){
		return this.mResult;
	}
	
	public Report getReport(){
		return this.mReport;
	}
	
	public List<JiraIssue> getIssues(){
		return this.mIssueLst;
	}
	
	public List<String> getTaskError(){
		return this.mTaskErrorLst;
	}
	
	/**
	 * Only 1 maps to SUCCESS. 0 and every other value, such as 2 or -1, map to ERROR.
	 */
	public static TaskMessage.Result getResult(int result) {
		switch (result) {
			case 0:
				return TaskMessage.Result.ERROR;
			case 1:
				return TaskMessage.Result.SUCCESS;
			default:
				return TaskMessage.Result.ERROR;
		}
	}
}
