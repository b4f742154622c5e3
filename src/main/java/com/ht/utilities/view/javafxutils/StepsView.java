/*
 * Editable, localized list of steps: each step is a text field with a remove button, and a button
 * below appends a new empty step. At least one step is always present. Each prompt combines the
 * localized step label with the step's 1-based position and is refreshed by a listener each step
 * adds to the shared step list. getSteps, isEmpty and resetFields read or trim that list in
 * display order.
 */
package com.ht.utilities.view.javafxutils;

import com.ht.utilities.models.strings.Strings;

import java.util.Locale;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class StepsView extends AnchorPane {
	/**
	 * Loaded once per StepsView at height 15 with the aspect ratio kept, and shared by every
	 * remove button of this view.
	 */
	private final Image REMOVESTEPLOGO_IMG = new Image(getClass().getResourceAsStream("/com/ht/utilities/ressources/images/close_30.png"), 0d, 15d, true, false);

	private VBox mStepsVB;
	private Button mStepsBtn;
	
	private Locale mLanguage;
	
	public StepsView() {
		VBox content = new VBox();
		content.setSpacing(5);
		AnchorPane.setTopAnchor(content, 0d);
		AnchorPane.setBottomAnchor(content, 0d);
		AnchorPane.setLeftAnchor(content, 0d);
		AnchorPane.setRightAnchor(content, 0d);
		AnchorPane.setTopAnchor(this, 0d);
		AnchorPane.setBottomAnchor(this, 0d);
		AnchorPane.setLeftAnchor(this, 0d);
		AnchorPane.setRightAnchor(this, 0d);
		getChildren().add(content);
		
		mStepsVB = new VBox();
		mStepsVB.setSpacing(2d);
		
		mStepsBtn = new Button();
		mStepsBtn.getStyleClass().add("button-transparent");
	
		content.getChildren().addAll(mStepsVB, mStepsBtn);
		
		mStepsBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<InputEvent>() {
			@Override
			public void handle(InputEvent event) {
				mStepsVB.getChildren().add(new StepElement());
			}
		});
		
		// The language is set before the first step is added, because adding it fires that step's
		// listener, which reads mLanguage to build its prompt.
		setLanguage(Locale.ENGLISH);
			
		mStepsVB.getChildren().add(new StepElement());
	}
	
	public void setLanguage(Locale language) {
		mLanguage = language;
		for(int i = 0; i < mStepsVB.getChildren().size(); i++) {
			((StepElement) mStepsVB.getChildren().get(i)).updatePromptText();
		}
		
		mStepsBtn.setText(Strings.getString(language, "STEPSVIEW_ADDSTEP"));
	}
	
	public boolean isEmpty() {
		for(int i = 0; i < mStepsVB.getChildren().size(); i++) {
			// Whitespace counts as content: a step holding " " makes the view non-empty.
			if(!((StepElement) mStepsVB.getChildren().get(i)).getStepStr().isEmpty())
				return false;
		}
		return true;
	}
	
	public String[] getSteps() {
		// Empty steps are kept, so the array length equals the number of step fields.
		String[] steps = new String[mStepsVB.getChildren().size()];
		
		for(int i = 0; i < mStepsVB.getChildren().size(); i++)
			steps[i] = ((StepElement) mStepsVB.getChildren().get(i)).getStepStr();
		
		return steps;
	}
	
	//keeps only the first step
	public void resetFields() {
		// Removing from the end keeps the remaining indices valid; the first step's text is not
		// cleared.
		for(int i = mStepsVB.getChildren().size() - 1; i > 0; i--)
			mStepsVB.getChildren().remove(i);
	}
	
	private class StepElement extends AnchorPane {
		private TextField mStepTF;
		
		public StepElement() {
			HBox content = new HBox();
			content.setAlignment(Pos.CENTER);
			content.setSpacing(5d);
			AnchorPane.setTopAnchor(content, 0d);
			AnchorPane.setBottomAnchor(content, 0d);
			AnchorPane.setLeftAnchor(content, 0d);
			AnchorPane.setRightAnchor(content, 0d);
			
			mStepTF = new TextField();
			
			Button stepBtn = new Button("", new ImageView(REMOVESTEPLOGO_IMG));
			stepBtn.getStyleClass().add("button-transparent");
			
			HBox.setHgrow(mStepTF, Priority.ALWAYS);
			HBox.setHgrow(stepBtn, Priority.NEVER);
			
			content.getChildren().addAll(mStepTF, stepBtn);
			getChildren().add(content);
			
			//step numbers follow the position in the list
			mStepsVB.getChildren().addListener((ListChangeListener<Node>) c -> {
				updatePromptText();
			});
			
			stepBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<InputEvent>() {
				@Override
				public void handle(InputEvent event) {
					// The last remaining step is cleared instead of removed, which keeps the
					// one-step minimum.
					if(mStepsVB.getChildren().size() > 1)
						mStepsVB.getChildren().remove(StepElement.this);
					else
						mStepTF.setText("");
				}
			});
		}
		
		public void updatePromptText() {
			// indexOf is zero-based, hence the + 1.
			mStepTF.setPromptText(Strings.getString(mLanguage, "STEPSVIEW_STEP") + " " + (mStepsVB.getChildren().indexOf(this) + 1));
		}
		
		public String getStepStr() {
			return mStepTF.getText();
		}
	}
}
