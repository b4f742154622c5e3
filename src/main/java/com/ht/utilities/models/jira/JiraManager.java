/*
 * Sends bug reports, feature requests, comments and automatic incident reports to a Jira server,
 * either as plain issues or as service desk requests. Each public send method first builds the
 * field values, such as an environment text from the OS name and version, the running version, and
 * a component picked from Distribution.PRODUCTNAME. It then hands them to a task class. With a
 * listener, the task runs on a new thread and its JiraMessage reaches the listener on the JavaFX
 * application thread through onEvent; without one, the task's execute runs on the caller's thread
 * and its message is returned. setServerSetting puts a proxy in a static field of ServerRequest,
 * where it is shared by every request started afterwards.
 */
package com.ht.utilities.models.jira;

import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.report.Report;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiraManager {
	
	/**
	 * Used as the prefix of the name of every worker thread started below.
	 */
	private static final String TAG = JiraManager.class.getSimpleName();
	
	/**
	 * Maps each service desk to the fixed ID string sent as the service desk ID in a request.
	 */
	private enum ServiceDeskProject{
		HAYLEM,
		MUSEAU;
		
		public String getID(){
			switch(this){
				case HAYLEM:
					return "5";
				case MUSEAU:
					return "6";
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Maps each request type to the fixed ID string sent as the request type ID.
	 */
	private enum ServiceDeskIssueType {
		BUG,
		NEWFEATURE;
		
		public String getID(){
			switch(this){
				case BUG:
					return "88";
				case NEWFEATURE:
					return "89";
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Components for service desk requests, which take the component as a JSON array holding one
	 * object with a name, shaped like [{"name": "..."}], rather than as a plain string.
	 */
	private enum ServiceDeskComponent {
		ACCOUNTPORTAL,
		LEXIBARLP5,
		LEXIBARLP5IOS,
		LEXIBARLP5X;
		
		@SuppressWarnings("unchecked")
		public JSONArray getJsonRepresentation() throws JSONException{
			JSONArray jsonArray = new JSONArray();
			JSONObject json = new JSONObject();
			switch(this){
				case ACCOUNTPORTAL:
					json.put("name", "Account Portal");
					break;
				case LEXIBARLP5:
					json.put("name", "Lexibar LP5");
					break;
				case LEXIBARLP5IOS:
					json.put("name", "Lexibar LP5 IOS");
					break;
				case LEXIBARLP5X:
					json.put("name", "Lexibar LP5X");
					break;
				default:
					throw new IllegalArgumentException();
			}
			jsonArray.put(json);
			return jsonArray;
		}
	}
	
	/**
	 * toString gives the project key, which is used both in the incident search query and when
	 * creating issues.
	 */
	public enum Project {
		LEXIBARDESKTOP;
		
		@Override
		public String toString(){
			switch(this){
				case LEXIBARDESKTOP:
					return "HT500";
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * toString gives the issue type name that appears in the search query for existing incidents.
	 */
	public enum IssueType {
		INCIDENT,
		BUG,
		NEWFEATURE;
		
		@Override
		public String toString(){
			switch(this){
				case INCIDENT:
					return "Incident";
				case BUG:
					return "Bug";
				case NEWFEATURE:
					return "New Feature";
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Component names set on plain Jira issues. Each send method picks one from
	 * Distribution.PRODUCTNAME, and any other product gets no component field at all.
	 */
	private enum Component {
		LEXIBARLP5,
		LEXIBARLP5X,
		DOCUMENTATION;
		
		@Override
		public String toString(){
			switch(this){
				case LEXIBARLP5:
					return "Lexibar 2.x";
				case LEXIBARLP5X:
					return "Lexibar 3.x";
				case DOCUMENTATION:
					return "Documentation";
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Receives the outcome of a send method. It is called on the JavaFX application thread, never
	 * on the worker thread.
	 */
	public static interface JiraMessageListener {
		public abstract void onEvent(final JiraMessage jiraMessage);
	}
	
	/**
	 * Moves delivery onto the JavaFX application thread so listeners may update the UI. A null
	 * listener is checked there, and in that case the message is dropped.
	 */
	private static void onEvent(final JiraMessageListener listener, final JiraMessage jiraMessage){
		Platform.runLater(() -> {
			if(listener != null)
				listener.onEvent(jiraMessage);
		});
	}

	/**
	 * The proxy is stored in a static field, so it affects every later request from every thread.
	 * Set it before sending.
	 */
	public static void setServerSetting(HttpHost proxy){
		ServerRequest.mProxy = proxy;
	}
	
	/**
	 * Reports an exception as an incident without duplicating it. First it searches for incidents
	 * with the same environment and description, then it raises the events count on each match or
	 * creates a new incident if there is none. It always runs on a new thread and returns before
	 * the search is done, so the outcome only reaches the listener.
	 */
	public static void sendJiraIncident(HTException exception, final JiraMessageListener resultInterface) throws Exception{
		
		// Builds the OS name, a space, then the OS version, e.g. "X" and "1.2" give "X 1.2". This
		// text must equal the one stored on earlier incidents, or the search below misses them.
		StringBuilder environment = new StringBuilder();
		environment.append(Distribution.getOS()+ " ");
		environment.append(Distribution.getOSVersion());
		
		// The encoded description serves both as the search phrase and as the new issue's
		// description. Identical exceptions therefore match only while they render to the same
		// text, stack trace included.
		WikiRenderer description = new WikiRenderer();
		description.addTitle("Application");
		description.addText(Application.APPLICATIONNAME.toString());
		description.addTitle("Class name");
		description.addText(exception.ExceptionClassName);
		description.addTitle("Code");
		description.addText(Integer.toString(exception.getExceptionCode(exception.ExceptionType)));
		description.addTitle("Message");
		description.addText(exception.getMessage());
		description.addTitle("Cause");
		description.addText(exception.causeToString());
		description.addTitle("StackTrace");
		description.addText(exception.stackTraceToString());
		
		// Each searched value is wrapped in escaped quotes inside the ~ operand, which gives a
		// query like environment ~ "\"X 1.2\"", so the text is matched as a whole phrase. The
		// thread name joins TAG, the method name and the source line of stack frame 0, which is
		// this method because the Exception is created here.
		new Thread(new SearchJiraIssueTask("project="+Project.LEXIBARDESKTOP+" and issuetype='"+IssueType.INCIDENT+"' and environment ~ \""
				+ "\\\""+environment.toString()+"\\\"\" and description ~ \""
				+ "\\\""+description.getEncodedStr()+"\\\"\"", new SearchJiraIssueTask.SearchJiraIssueMessageListener() {					
					@Override
					public void onEvent(JiraMessage message) {
						// Any result other than SUCCESS is passed on as ERROR, together with the
						// issues and task errors from the search.
						switch(message.getResult()){
							case SUCCESS:
								// Each matching issue is edited on its own, so the listener may
								// receive one message per match.
								if(message.getIssues().size() > 0){//Increase event
									for(JiraIssue issue : message.getIssues()) {
										try{
											
											List<JiraField> fields = new ArrayList<JiraField>();
									        // The events value is read through its string form and
									        // then Double, so a decimal text also parses. For
									        // example, "3.0" becomes 3.0, then 3, then 4 after
									        // adding one.
									        int eventCount = Double.valueOf(String.valueOf(issue.getField(JiraField.Name.EVENTS).getValue())).intValue()+1;
											// The edit sends just the fields gathered in this
											// list: events, affected version and, for a known
											// product, component.
											issue.getField(JiraField.Name.EVENTS).setValue(eventCount);
											fields.add(issue.getField(JiraField.Name.EVENTS));
											
									        issue.getField(JiraField.Name.AFFECTEDVERSION).setValue(Application.APPLICATIONNAME.getVersion());
									        fields.add(issue.getField(JiraField.Name.AFFECTEDVERSION));
									
									        switch(Distribution.PRODUCTNAME){
									        case LEXIBARLP5:
									            issue.getField(JiraField.Name.COMPONENT).setValue(Component.LEXIBARLP5.toString());
											    fields.add(issue.getField(JiraField.Name.COMPONENT));
									            break;
									        case LEXIBARLP5X:
									            issue.getField(JiraField.Name.COMPONENT).setValue(Component.LEXIBARLP5X.toString());
												fields.add(issue.getField(JiraField.Name.COMPONENT));
									        	break;
									        default:
									        	break;	
									        }
											
											// The edit runs synchronously on this search thread,
											// and its result goes straight to the listener.
											JiraManager.onEvent(resultInterface, EditJiraIssueTask.execute(issue, fields, null));
										}catch(Exception e){
											// If editing one issue fails, ERROR is reported with
											// the search's issue list, and the loop carries on
											// with the next issue.
											JiraManager.onEvent(resultInterface, new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), message.getTaskError(), new Report()));
										}
									}
								}else{//Create issue
									// With no match, a new incident is made with the exception
									// message as summary, the same environment and description
									// texts used by the search, and an events count of 1.
									try{
										List<JiraField> fields = new ArrayList<JiraField>();
										fields.add(new JiraField(JiraField.Name.SUMMARY, "", exception.getMessage()));
										fields.add(new JiraField(JiraField.Name.DESCRIPTION, "", description.getEncodedStr()));
										fields.add(new JiraField(JiraField.Name.ENVIRONMENT, "", environment.toString()));
										fields.add(new JiraField(JiraField.Name.EVENTS, "", 1));
										fields.add(new JiraField(JiraField.Name.AFFECTEDVERSION, "", Application.APPLICATIONNAME.getVersion()));
										switch(Distribution.PRODUCTNAME){
										case LEXIBARLP5:
											fields.add(new JiraField(JiraField.Name.COMPONENT, "", Component.LEXIBARLP5.toString()));
											break;
										case LEXIBARLP5X:
											fields.add(new JiraField(JiraField.Name.COMPONENT, "", Component.LEXIBARLP5X.toString()));
											break;
										default:
											break;
										}
										
										// Creation also runs on this search thread, with no
										// attachments.
										JiraManager.onEvent(resultInterface, CreateJiraIssueTask.execute(Project.LEXIBARDESKTOP, IssueType.INCIDENT, fields, null));
									}catch(Exception e){
										JiraManager.onEvent(resultInterface, new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), message.getTaskError(), new Report()));
									}
								}
								break;
							default:
								JiraManager.onEvent(resultInterface, new JiraMessage(TaskMessage.Result.ERROR, message.getIssues(), message.getTaskError(), new Report()));
								break;
						}	
					}
				}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();
	}
	
	/**
	 * Files a bug under the project key. Each step is followed by a newline, e.g. {"a","b"} gives
	 * "a\nb\n". stepsToReproduce must not be null, because the for-each loop over it would throw.
	 * With a listener the method returns null at once; otherwise it blocks and returns the task's
	 * message.
	 */
	public static JiraMessage sendJiraBug(String summary, String[] stepsToReproduce, String expectedResults, String actualResults, File[] attachementLst, final JiraMessageListener resultInterface) throws Exception{
		
		StringBuilder stepsToReproduceSB = new StringBuilder();
		for (String step : stepsToReproduce){
	        stepsToReproduceSB.append(step+"\n");
	    }
		
		StringBuilder environment = new StringBuilder();
		environment.append(Distribution.getOS()+ " ");
		environment.append(Distribution.getOSVersion());
		
		List<JiraField> fields = new ArrayList<JiraField>();
		fields.add(new JiraField(JiraField.Name.SUMMARY, "", summary));
		fields.add(new JiraField(JiraField.Name.STEPSTOREPRODUCE, "", stepsToReproduceSB.toString()));
		fields.add(new JiraField(JiraField.Name.EXPECTEDRESULTS, "", expectedResults));
		fields.add(new JiraField(JiraField.Name.ACTUALRESULTS, "", actualResults));
		fields.add(new JiraField(JiraField.Name.ENVIRONMENT, "", environment.toString()));
		fields.add(new JiraField(JiraField.Name.AFFECTEDVERSION, "", Application.APPLICATIONNAME.getVersion()));
		switch(Distribution.PRODUCTNAME){
		case LEXIBARLP5:
			fields.add(new JiraField(JiraField.Name.COMPONENT, "", Component.LEXIBARLP5.toString()));
			break;
		case LEXIBARLP5X:
			fields.add(new JiraField(JiraField.Name.COMPONENT, "", Component.LEXIBARLP5X.toString()));
			break;
		default:
			break;
		}

		// The listener decides the mode: present means a new thread and a null return, absent
		// means a blocking call on the caller's thread.
		if(resultInterface != null){
			new Thread(new CreateJiraIssueTask(Project.LEXIBARDESKTOP, 
					IssueType.BUG,
					fields, 
					attachementLst, new CreateJiraIssueTask.CreateJiraIssueMessageListener() {					
				@Override
				public void onEvent(JiraMessage message) {
					JiraManager.onEvent(resultInterface, message);
				}
			}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();	
		}else{
			return CreateJiraIssueTask.execute(Project.LEXIBARDESKTOP, 
					IssueType.BUG, 
					fields,
					attachementLst);
		}
		return null;
	}
	
	/**
	 * Files a new feature request with only a summary and the two text fields. Unlike the bug, it
	 * has no environment, version or component. It uses the same split between the threaded and
	 * blocking paths as sendJiraBug.
	 */
	public static JiraMessage sendJiraNewFeature(String summary, String howItWorks, String whoItBenefits, File[] attachementLst, final JiraMessageListener resultInterface) throws Exception{
		
		List<JiraField> fields = new ArrayList<JiraField>();
		fields.add(new JiraField(JiraField.Name.SUMMARY, "", summary));
		fields.add(new JiraField(JiraField.Name.HOWITWORKS, "", howItWorks));
		fields.add(new JiraField(JiraField.Name.WHOITBENEFITS, "", whoItBenefits));

		if(resultInterface != null){
			new Thread(new CreateJiraIssueTask(Project.LEXIBARDESKTOP, 
					IssueType.NEWFEATURE,
					fields, 
					attachementLst, new CreateJiraIssueTask.CreateJiraIssueMessageListener() {					
				@Override
				public void onEvent(JiraMessage message) {
					JiraManager.onEvent(resultInterface, message);
				}
			}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();	
		}else{
			return CreateJiraIssueTask.execute(Project.LEXIBARDESKTOP, 
					IssueType.NEWFEATURE, 
					fields,
					attachementLst);
		}
		return null;
	}
	
	/**
	 * Adds a comment, with any attachments, to an existing issue. With a listener it runs on a new
	 * thread and returns null; otherwise it returns the task's message.
	 */
	public static JiraMessage sendJiraComment(JiraIssue issue, String comment, File[] attachementLst, final JiraMessageListener resultInterface) throws Exception{
		
		if(resultInterface != null){
			new Thread(new AddCommentJiraIssueTask(issue, comment, attachementLst, 
					new AddCommentJiraIssueTask.AddCommentJiraIssueMessageListener() {					
				@Override
				public void onEvent(JiraMessage message) {
					JiraManager.onEvent(resultInterface, message);
				}
			}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();	
		}else{
			return AddCommentJiraIssueTask.execute(issue, comment, attachementLst);
		}
		return null;
	}
	
	/**
	 * Raises a bug as a service desk request. Two JSON objects are built: userFields for the
	 * customer account, which uses the email as both email and full name, and requestFields, which
	 * holds the desk ID, the request type ID, the nested field values and the email the request is
	 * raised on behalf of.
	 */
	@SuppressWarnings("unchecked")
	public static JiraMessage sendServiceDeskBug(String summary, String[] stepsToReproduce, String expectedResults, String actualResults, String email, File[] attachementLst, final JiraMessageListener resultInterface) throws Exception{
		
		StringBuilder stepsToReproduceSB = new StringBuilder();
		for (String step : stepsToReproduce){
	        stepsToReproduceSB.append(step+"\n");
	    }
		
		// This environment also names the product and version, e.g. "X 1.2 -- P 3.0", where P is
		// the product enum's text.
		StringBuilder environment = new StringBuilder();
		environment.append(Distribution.getOS()+ " ");
		environment.append(Distribution.getOSVersion()+" -- ");
		environment.append(Distribution.PRODUCTNAME+" ");
		environment.append(Application.APPLICATIONNAME.getVersion());
		
		JSONObject userFields = new JSONObject();
		userFields.put(JiraField.Name.EMAIL.toString(), email);
		userFields.put(JiraField.Name.FULLNAME.toString(), email);
		
		JSONObject requestFieldValues = new JSONObject();
		requestFieldValues.put(JiraField.Name.SUMMARY.toString(), summary);
		requestFieldValues.put(JiraField.Name.STEPSTOREPRODUCE.toString(), stepsToReproduceSB.toString());
		requestFieldValues.put(JiraField.Name.EXPECTEDRESULTS.toString(), expectedResults);
		requestFieldValues.put(JiraField.Name.ACTUALRESULTS.toString(), actualResults);
		requestFieldValues.put(JiraField.Name.ENVIRONMENT.toString(), environment.toString());
		// The component goes in as the one-element JSON array from ServiceDeskComponent; other
		// products send no component.
		switch(Distribution.PRODUCTNAME){
		case LEXIBARLP5:
			requestFieldValues.put(JiraField.Name.COMPONENT.toString(), ServiceDeskComponent.LEXIBARLP5.getJsonRepresentation());
			break;
		case LEXIBARLP5X:
			requestFieldValues.put(JiraField.Name.COMPONENT.toString(), ServiceDeskComponent.LEXIBARLP5X.getJsonRepresentation());
			break;
		default:
			break;
		}
		
		// Built last, because it nests the finished requestFieldValues object.
		JSONObject requestFields = new JSONObject();
		requestFields.put(JiraField.Name.SERVICEDESKID.toString(), ServiceDeskProject.HAYLEM.getID());
		requestFields.put(JiraField.Name.REQUESTTYPEID.toString(), ServiceDeskIssueType.BUG.getID());
		requestFields.put(JiraField.Name.REQUESTFIELDVALUE.toString(), requestFieldValues);
		requestFields.put(JiraField.Name.RAISEONBEHALFOF.toString(), email);
		
		if(resultInterface != null){
			new Thread(new CreateServiceDeskIssueTask(userFields,
					requestFields, 
					attachementLst, new CreateServiceDeskIssueTask.CreateServiceDeskIssueMessageListener() {
				@Override
				public void onEvent(JiraMessage message) {
					JiraManager.onEvent(resultInterface, message);
				}
			}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();	
		}else{
			return CreateServiceDeskIssueTask.execute(userFields, 
					requestFields, 
					attachementLst);
		}
		return null;
	}
	
	/**
	 * Same structure as sendServiceDeskBug, but with the new feature request type and no
	 * environment field.
	 */
	@SuppressWarnings("unchecked")
	public static JiraMessage sendServiceDeskNewFeature(String summary, String howItWorks, String whoItBenefits, String email, File[] attachementLst, final JiraMessageListener resultInterface) throws Exception{
		
		JSONObject userFields = new JSONObject();
		userFields.put(JiraField.Name.EMAIL.toString(), email);
		userFields.put(JiraField.Name.FULLNAME.toString(), email);
		
		JSONObject requestFieldValues = new JSONObject();
		requestFieldValues.put(JiraField.Name.SUMMARY.toString(), summary);
		requestFieldValues.put(JiraField.Name.HOWITWORKS.toString(), howItWorks);
		requestFieldValues.put(JiraField.Name.WHOITBENEFITS.toString(), whoItBenefits);
		
		switch(Distribution.PRODUCTNAME){
		case LEXIBARLP5:
			requestFieldValues.put(JiraField.Name.COMPONENT.toString(), ServiceDeskComponent.LEXIBARLP5.getJsonRepresentation());
			break;
		case LEXIBARLP5X:
			requestFieldValues.put(JiraField.Name.COMPONENT.toString(), ServiceDeskComponent.LEXIBARLP5X.getJsonRepresentation());
			break;
		default:
			break;
		}
		
		JSONObject requestFields = new JSONObject();
		requestFields.put(JiraField.Name.SERVICEDESKID.toString(), ServiceDeskProject.HAYLEM.getID());
		requestFields.put(JiraField.Name.REQUESTTYPEID.toString(), ServiceDeskIssueType.NEWFEATURE.getID());
		requestFields.put(JiraField.Name.REQUESTFIELDVALUE.toString(), requestFieldValues);
		requestFields.put(JiraField.Name.RAISEONBEHALFOF.toString(), email);
		
		if(resultInterface != null){
			new Thread(new CreateServiceDeskIssueTask(userFields,
					requestFields, 
					attachementLst, new CreateServiceDeskIssueTask.CreateServiceDeskIssueMessageListener() {
				@Override
				public void onEvent(JiraMessage message) {
					JiraManager.onEvent(resultInterface, message);
				}
			}), TAG+":"+new Exception().getStackTrace()[0].getMethodName()+":"+new Exception().getStackTrace()[0].getLineNumber()).start();	
		}else{
			return CreateServiceDeskIssueTask.execute(userFields, 
					requestFields, 
					attachementLst);
		}
		return null;
	}
}
