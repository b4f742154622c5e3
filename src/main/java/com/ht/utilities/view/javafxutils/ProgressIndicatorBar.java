/*
 * Progress bar with a centred percent label over it and a right-aligned remaining-time label
 * below, stacked in a VBox. Size listeners keep the bar filling the width and the height left over
 * by the time row; setProgress posts the value and both texts to the FX thread.
 */
package com.ht.utilities.view.javafxutils;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ProgressIndicatorBar extends VBox {
	private ProgressBar mProgressBar;
	private Label mProgressLabel;
	private Label mTimeRemaining;
	
	public ProgressIndicatorBar() {
		StackPane progressSP = new StackPane();
		progressSP.setAlignment(Pos.CENTER);
		mProgressBar = new ProgressBar();
		mProgressLabel = new Label();
		progressSP.getChildren().addAll(mProgressBar, mProgressLabel);
		
		StackPane timeRemainingSP = new StackPane();
		timeRemainingSP.setAlignment(Pos.CENTER_RIGHT);
		mTimeRemaining = new Label();
		timeRemainingSP.getChildren().add(mTimeRemaining);
		
		getChildren().addAll(progressSP, timeRemainingSP);
		
		heightProperty().addListener((obs, oldVal, newVal) -> {
			// Pinning pref, min and max to the VBox height minus the time row keeps the bar from
			// growing or shrinking past that value.
			mProgressBar.setPrefHeight(newVal.doubleValue() - timeRemainingSP.getHeight());
			mProgressBar.setMinHeight(newVal.doubleValue() - timeRemainingSP.getHeight());
			mProgressBar.setMaxHeight(newVal.doubleValue() - timeRemainingSP.getHeight());
		});
		
		widthProperty().addListener((obs, oldVal, newVal) -> {
			mProgressBar.setPrefWidth(newVal.doubleValue());
			mProgressBar.setMinWidth(newVal.doubleValue());
			mProgressBar.setMaxWidth(newVal.doubleValue());
		});
	}

	public void setProgress(double value, String timeRemaining) {
		Platform.runLater(() -> {
			mProgressBar.setProgress(value);
			// The percent is truncated, not rounded: 0.456 shows "45%".
			mProgressLabel.setText(String.valueOf((int) (value * 100)) + "%");
			mTimeRemaining.setText(timeRemaining);
		});
	}

	public DoubleProperty progressProperty() {
		return mProgressBar.progressProperty();
	}
}
