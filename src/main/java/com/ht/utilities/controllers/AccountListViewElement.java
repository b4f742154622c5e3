/*
 * Builds one account row for a list: an AnchorPane holding a colored square rotated into a diamond
 * at its top-left corner, plus a vertical stack of two labels with the account's display name and
 * its holder's name. The pane clips itself to its own size, so only a corner triangle of the
 * diamond shows. setFocus slides the name label right or back with a short animation.
 */
package com.ht.utilities.controllers;

import com.ht.serverservice.apiv2.param.accounts.Account;

import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class AccountListViewElement extends AnchorPane {

    private VBox mContent;
    private Rectangle mCorner;

    private Label mAccountNumberLb;
    private Label mAccountAdminLb;

    private Account mAccount;

    public AccountListViewElement(Account account, Color cornerColor) {

        mAccount = account;

        // The square spans -15 to 15 on each axis, centered on the pane's origin, so after
        // rotation and clipping only the quarter inside the pane shows, as a triangle.
        mCorner = new Rectangle(-15, -15, 30, 30);
        mCorner.setRotate(45);
        mCorner.setFill(cornerColor);

        mAccountNumberLb = new Label();
        mAccountNumberLb.getStyleClass().addAll("medium-text", "bold-text");
        mAccountNumberLb.setText(getAccountName());

        // Missing names become empty strings so the label never shows "null"; with both missing
        // the label text is a single space.
        String firstName = "";
        String lastName = "";
        if (mAccount.getFirstName() != null)
            firstName = mAccount.getFirstName();
        if (mAccount.getLastName() != null)
            lastName = mAccount.getLastName();

        mAccountAdminLb = new Label(firstName + " " + lastName);
        mAccountAdminLb.getStyleClass().add("little-text");

        mContent = new VBox();
        mContent.setAlignment(Pos.CENTER_LEFT);
        setTopAnchor(mContent, 15.0);
        setBottomAnchor(mContent, 15.0);
        setLeftAnchor(mContent, 15.0);
        setRightAnchor(mContent, 15.0);

        mContent.getChildren().addAll(mAccountNumberLb, mAccountAdminLb);

        getChildren().addAll(mCorner, mContent);

        // Re-clips on every size change, so the clip always matches the current bounds and the
        // parts of the diamond above and left of the pane stay hidden.
        layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observableValue, Bounds oldValue, Bounds newValue) {
                setClip(new Rectangle(newValue.getWidth(), newValue.getHeight()));
            }
        });

    }

    public Node getContent() {
        return this;
    }

    public int getAccountId() {
        return mAccount.getAccountId();
    }

    /**
     * Prefers the custom label; without one it falls back to the numeric id, so account 42 shows
     * "42".
     */
    public String getAccountName() {
        if (mAccount.getCustomLabel() != null)
            return mAccount.getCustomLabel();
        else
            return String.valueOf(mAccount.getAccountId());
    }

    public void setFocus(boolean state) {

        if (state)
            TranslateTransition(true, mAccountNumberLb);
        else
            TranslateTransition(false, mAccountNumberLb);
    }

    /**
     * Animates to an absolute X offset rather than adding to it, so repeated calls with the same
     * state do not push further: 20 px when focused, 0 otherwise, over 100 ms.
     */
    private void TranslateTransition(boolean state, Node node) {

        TranslateTransition translateTransition = new TranslateTransition();
        translateTransition.setDuration(Duration.seconds(.1));
        translateTransition.setNode(node);
        if (state)
            translateTransition.setToX(20);
        else
            translateTransition.setToX(0);
        translateTransition.play();
    }
}
