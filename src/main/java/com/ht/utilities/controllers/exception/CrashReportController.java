/*
 * Controller for a crash-report window loaded from FXML. The loader injects the labels and the
 * quit button, then calls initialize, which wires the button to close the application and fills
 * the labels with English text and no issue. A later setIssue call replaces that text in the
 * chosen language and shows the issue id.
 */
package com.ht.utilities.controllers.exception;

import com.ht.utilities.Application;
import com.ht.utilities.models.sentry.SentryIssue;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class CrashReportController implements Initializable{

	//GUI
	@FXML
	public AnchorPane CrashReportAP;
	public AnchorPane DPIAwareAP;
	public Label mIssueTitleLb;
	public Label mIssueNumberLb;
	public Label mDescriptionLb;
	public Button mQuitBtn;
	public Label mMessageLb;
	
	//Misc.
	private SentryIssue mSentryIssue;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		//Initialize the actions
		mQuitBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent click) {
				Application.close(0);
			}
		});

		//Initialize the content of the labels
		setIssue(null,Locale.ENGLISH);
	}

	public void freeRessources()
	{

	}
	
	@Override
    protected void finalize(){
    }

	/**
	 * A null issue leaves the id label empty. The message label is cleared on every call, and the
	 * other three labels are looked up by key in the given locale.
	 */
	public void setIssue(SentryIssue issue, Locale language)
	{
		mSentryIssue = issue;
		
		if(mSentryIssue != null)
			mIssueNumberLb.setText(mSentryIssue.getId());
		else
			mIssueNumberLb.setText("");
		
		mMessageLb.setText("");
		mIssueTitleLb.setText(Strings.getString(language, "CRASHREPORT_ISSUE_TITLE"));
		mDescriptionLb.setText(Strings.getString(language, "CRASHREPORT_ISSUE_DESCRIPTION"));
		mQuitBtn.setText(Strings.getString(language, "CRASHREPORT_BTN_QUIT"));
	}
}
