/*
 * Runs a sign-in form: initialize builds the email and password edit fields, wires the buttons and
 * keys, and binds the sign-in button's disabled state to the two field texts. signInAction sends
 * the credentials through ServerService.signIn with a listener whose callbacks move their UI work
 * to the JavaFX thread. There they hide the progress pane and either place field errors, show a
 * localized message and shake the password field, or report success. Navigation clicks and a
 * successful sign-in reach the single registered OnSignInActionListener through Platform.runLater.
 * mLanguage, first set to English during initialize, supplies the text for server replies.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.InputField;
import com.ht.serverservice.ServerMessage;
import com.ht.serverservice.ServerService;
import com.ht.serverservice.TaskMessage;
import com.ht.serverservice.apiv3.inputfields.SignInField;
import com.ht.tools.exception.HTException;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for the sign-in view; FXMLLoader creates it, injects the node fields, then calls
 * initialize.
 */
public class SignInController implements Initializable{

	//***************************************************
	// Static variable declaration
	//***************************************************
	private static final String TAG = SignInController.class.getSimpleName();

	//***************************************************
	// Variable declaration
	//***************************************************
	private final Image TOOLTIP_IMG = new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/help_30.png"),0.0,30.0,true,false);

	//***************************************************
	// Constant declaration
	//***************************************************
	private final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);

	//***************************************************
	// FXML declaration
	//***************************************************
	@FXML
	public AnchorPane SignInAP;
	public AnchorPane DPIAwareAP;
	public Label mTitleLb;
	public Label mSubTitleLb;
	public VBox mFieldsVB;
	public Button mSignUpBtn;
	public Button mSignInBtn;
	public Button mLostPasswordBtn;
	public StackPane mBackSP;
	public Button mBackBtn;
	public Label mMessageLb;
	public StackPane mProgressSP;

	//***************************************************
	// Enum 
	//***************************************************
	private enum ValidationCode{
		EMAIL_NOT_CONFIRMED,
		INVALID_CREDENTIALS;
		/**
		 * Matches exact lowercase codes only; any other string throws IllegalArgumentException,
		 * and a null value throws NullPointerException from the string switch.
		 */
		public static ValidationCode getEnum(String value){
			switch(value){
			case "email_not_confirmed":
				return EMAIL_NOT_CONFIRMED;
			case "invalid_credentials":
				return INVALID_CREDENTIALS;
			default:throw new IllegalArgumentException();
			}
		}
	};

	/**
	 * Passed to the listener's onButtonPressedAction to say which navigation button or key was
	 * used.
	 */
	public enum SignInAction{BACK,SIGNUP,LOSTPASSWORD}

	//***************************************************
	// Object variable declaration
	//***************************************************
	private EditField mEmailEF;
	private EditField mPasswordEF;
	private Locale mLanguage;

	//***************************************************
	// Listener
	//***************************************************
	public static interface OnSignInActionListener{
		/**
		 * Runs on the JavaFX thread while the controller's monitor is held.
		 */
		public void onButtonPressedAction(SignInAction signInAction);
		public void onSignInDone(String email,String password);
	}

	private OnSignInActionListener mOnSignInActionListener;
	/**
	 * Synchronized on the same monitor as the dispatch blocks, so a dispatch sees the latest
	 * listener set here.
	 */
	public synchronized void setOnSignInActionListener(OnSignInActionListener l){mOnSignInActionListener = l;}

	/**
	 * <p>
	 * Call listener when the user has pressed a button.
	 * </p>
	 * 
	 * @param signInAction <p>The associated action.</p>
	 */
	private void onButtonPressedAction(SignInAction signInAction){
		// runLater defers the call even when already on the JavaFX thread, so the listener runs
		// after the current event handler returns; with no listener set, the event is dropped.
		Platform.runLater(()->{
			synchronized(this){
				if(mOnSignInActionListener != null)mOnSignInActionListener.onButtonPressedAction(signInAction);
			}
		});
	}

	/**
	 * <p>
	 * Call listener whenever the sign in is done.
	 * </p>
	 * 
	 * @param email 	<p>The user email.</p>
	 * @param password 	<p>The user password.</p>
	 */
	private void onSignInDone(String email,String password){
		// The email and password are the field texts read when the server reported success.
		Platform.runLater(()->{
			synchronized(this){
				if(mOnSignInActionListener != null)mOnSignInActionListener.onSignInDone(email, password);
			}
		});
	}


	//***************************************************
	// Class Initializor
	//***************************************************
	@SuppressWarnings("static-access")
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Init email field
		mEmailEF = new EditField(EditField.Type.EMAIL);
		// Init password field
		mPasswordEF = new EditField(EditField.Type.PASSWORD);
		// Add email and password to field VBox.
		mFieldsVB.getChildren().addAll(mEmailEF,mPasswordEF);

		// Add clic event to sign in button.
		mSignInBtn.setOnMouseClicked(new EventHandler<MouseEvent>(){
			// Disabled nodes receive no mouse events, so this handler only runs while the binding
			// below leaves the button enabled.
			@Override public void handle(MouseEvent click){signInAction();}});

		// Add clic event to sign up button.
		mSignUpBtn.setOnMouseClicked(new EventHandler<MouseEvent>(){
			@Override public void handle(MouseEvent click){onButtonPressedAction(SignInAction.SIGNUP);}});

		// Add clic event to lost password button.
		mLostPasswordBtn.setOnMouseClicked(new EventHandler<MouseEvent>(){
			@Override public void handle(MouseEvent click){onButtonPressedAction(SignInAction.LOSTPASSWORD);}});

		// Add key pressed event to password field.
		mPasswordEF.getField().setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override 
			public void handle(KeyEvent ke) {
				// Key events bypass the button's disabled state, so the Enter path checks
				// isDisable itself to keep the same empty-field rule.
				if(ke.getCode().equals(KeyCode.ENTER)
						&& !mSignInBtn.isDisable())signInAction();}});

		// Add key pressed event to sign in AP.
		SignInAP.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent ke) {switch(ke.getCode()){
			// Key events bubbling up to the root pane trigger BACK, even when enableBackBtn(false)
			// has removed the back button.
			case ESCAPE:onButtonPressedAction(SignInAction.BACK);break;
			default:break;}}});

		// Add click event to back btn.
		mBackBtn.setOnMouseClicked(new EventHandler<MouseEvent>(){
			@Override public void handle(MouseEvent click){onButtonPressedAction(SignInAction.BACK);}});

		// Init binder.
		BooleanBinding binder = new BooleanBinding(){
			{super.bind(mEmailEF.getField().textProperty(),mPasswordEF.getField().textProperty());}
			@Override
			protected boolean computeValue(){
				return mEmailEF.getField().getText().isEmpty()
						|| mPasswordEF.getField().getText().isEmpty();
			}
		};
		// Once bound, disableProperty can't be set directly; calling setDisable on this button
		// throws.
		mSignInBtn.disableProperty().bind(binder);

		// Init language
		setLanguage(Locale.ENGLISH);

		// Init UI.
		setEmail("");
	}

	public void freeRessources(){}

	@Override
	protected void finalize(){}

	//***************************************************
	// Public method
	//***************************************************
	public void setToolTip(Tooltip toolTip){
		// A null argument only removes the icon and leaves any tooltip already on the label; each
		// non-null call makes a new ImageView sharing the one 30-pixel-high TOOLTIP_IMG.
		if(toolTip == null){mTitleLb.setGraphic(null);}
		else{
			mTitleLb.setGraphic(new ImageView(TOOLTIP_IMG));
			mTitleLb.setTooltip(toolTip);
		}
	}

	public void enableBackBtn(boolean value){
		// Removing an absent node does nothing; the contains check is needed because adding a node
		// already in the children list throws IllegalArgumentException. A re-added button goes to
		// the end of the list, which is the top of the StackPane.
		if(!value){mBackSP.getChildren().remove(mBackBtn);}
		else if(!mBackSP.getChildren().contains(mBackBtn)){mBackSP.getChildren().add(mBackBtn);}
	}

	/**
	 * <p>Set the new user email.</p>
	 * 
	 * @param email <p>The new user email.</p>
	 */
	public void setEmail(String email){
		// Also clears the password, both error messages and the message label, which is why
		// initialize calls it with an empty string to reset the form.
		mEmailEF.getField().setText(email);
		mEmailEF.setErrorMsg(null);
		mPasswordEF.getField().setText("");
		mPasswordEF.setErrorMsg(null);
		mMessageLb.setText("");
	}

	public void setLanguage(Locale language){
		// Kept for the texts built later from server replies.
		mLanguage = language;
		mTitleLb.setText(Strings.getString(language,"SIGNIN_TITLE"));
		mSubTitleLb.setText(Strings.getString(language,"SIGNIN_SUBTITLE"));
		mSignUpBtn.setText(Strings.getString(language,"SIGNIN_CREATE_USER"));
		mSignInBtn.setText(Strings.getString(language, "SIGNIN_BTN"));
		mLostPasswordBtn.setText(Strings.getString(language, "SIGNIN_FORGET_PASSWORD"));
		mBackBtn.setText(Strings.getString(language,"BACK_BTN"));
		mEmailEF.getField().setPromptText(SignInField.Type.EMAIL.getName(language));
		mPasswordEF.getField().setPromptText(SignInField.Type.PASSWORD.getName(language));
		mEmailEF.setLanguage(language);
		mPasswordEF.setLanguage(language);
	}

	//***************************************************
	// Private method
	//***************************************************
	@SuppressWarnings("static-access")
	private void signInAction(){
		// Nothing is sent unless both edit fields report valid input.
		if(mEmailEF.isValid() && mPasswordEF.isValid()){
			try{
				mMessageLb.setText("");
				// Stays visible until a server result reaches the task callback below, or until the
				// request fails to start.
				mProgressSP.setVisible(true);
				mEmailEF.setErrorMsg(null);
				mPasswordEF.setErrorMsg(null);
				// The callbacks may run off the JavaFX thread, so each wraps its UI changes in
				// runLater.
				ServerService.signIn(mEmailEF.getField().getText(),mPasswordEF.getField().getText(),true, new TaskMessage.TaskMessageListener(){
					@Override
					public void onEvent(TaskMessage message) {
						Platform.runLater(()->{
							mProgressSP.setVisible(false);
							switch(message.getResult()){
							case ERROR:
								// Each task error is routed to its field by its SignInField type;
								// other types are ignored.
								for(InputField inputField:message.getTaskErrors()){
									switch(((SignInField)inputField).getType()){
									case EMAIL:mEmailEF.setErrorMsg(inputField.getErrorMsg());break;
									case PASSWORD:mPasswordEF.setErrorMsg(inputField.getErrorMsg());break;
									default:break;
									}
								}
								// An empty task message means only field errors came back: no
								// label text and no shake.
								if(!message.getTaskMessage().equals("")){
									switch(ValidationCode.getEnum(message.getTaskMessage())){
									case EMAIL_NOT_CONFIRMED:mMessageLb.setText(Strings.getString(mLanguage, "SIGNIN_EMAIL_NOT_CONFIRMED"));break;
									case INVALID_CREDENTIALS:mMessageLb.setText(Strings.getString(mLanguage, "SIGNIN_INVALID_CREDENTIALS"));break;
									default:mMessageLb.setText(Strings.getString(mLanguage,"FORM_SERVER_ERR"));break;
									}
									
									// Shake the password field.
									Timeline tm = new Timeline(
											new KeyFrame(Duration.millis(0),    new KeyValue (mPasswordEF.translateXProperty(),0,WEB_EASE)),
											new KeyFrame(Duration.millis(100),   new KeyValue (mPasswordEF.translateXProperty(),-10,WEB_EASE)),
											new KeyFrame(Duration.millis(200),   new KeyValue (mPasswordEF.translateXProperty(),10,WEB_EASE)),
											new KeyFrame(Duration.millis(300),   new KeyValue (mPasswordEF.translateXProperty(),-10, WEB_EASE)),
											new KeyFrame(Duration.millis(400),   new KeyValue (mPasswordEF.translateXProperty(), 10, WEB_EASE)),
											new KeyFrame(Duration.millis(500),   new KeyValue (mPasswordEF.translateXProperty(), -10, WEB_EASE)),
											new KeyFrame(Duration.millis(600),   new KeyValue (mPasswordEF.translateXProperty(), 10, WEB_EASE)),
											new KeyFrame(Duration.millis(700),   new KeyValue (mPasswordEF.translateXProperty(), -10, WEB_EASE)),
											new KeyFrame(Duration.millis(800),   new KeyValue (mPasswordEF.translateXProperty(), 10, WEB_EASE)),
											new KeyFrame(Duration.millis(900),   new KeyValue (mPasswordEF.translateXProperty(), -10, WEB_EASE)),
											new KeyFrame(Duration.millis(1000),  new KeyValue (mPasswordEF.translateXProperty(), 0, WEB_EASE)));
									tm.setCycleCount(1);
									// The run lasts 50 ms of delay plus 1000 ms: keyframes every
									// 100 ms alternate between -10 and +10 pixels and return to 0
									// at 1000 ms, so the field ends where it started.
									tm.setDelay(Duration.seconds(0.05));
									tm.playFromStart();
								}
								break;
							// The field texts are read now on the JavaFX thread; onSignInDone then
							// defers the listener call once more.
							case SUCCESS:onSignInDone(mEmailEF.getField().getText(),mPasswordEF.getField().getText());
							break;
							default:
								break;
							}
						});
					}

					@Override
					public void onServerServiceEvent(ServerMessage message) {
						// Only the BUSY status is acted on: it queues a dialog through
						// MessageManager; other statuses are ignored.
						Platform.runLater(()->{
							switch(message.getServerStatus()){
							case BUSY: MessageManager.addMessage(new Message(new MessageManager.OnMessageListener(){
								@Override
								public void onNewMessageRx(MessageManager.MessageRx messageRx){
									// The CENTER button leaves the request running; any other
									// button aborts the connection of this server message.
									switch(messageRx.MessageButton){
									case CENTER:break;
									default:
										// Abort the connection.
										message.abordConnection();
										break;
									}
								}
							},Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_RIGHT_BUTTON | Message.MODE_WARNING_IMG, Strings.getString(mLanguage,"MESSAGE_SERVER_BUSY"),
									Strings.getString(mLanguage,"SUB_MESSAGE_SERVER_BUSY"),
									Strings.getString(mLanguage,"MESSAGE_BTN_YES"),
									Strings.getString(mLanguage,"MESSAGE_BTN_NO")));
							break;
							default: 
								break;
							}
						});
					}
				});
			}catch (Exception e) {mProgressSP.setVisible(false); ExceptionManager.add(new ExceptionManager(mLanguage, new HTException(HTException.Type.GENERAL, TAG, e)));}
		}
	}


}
