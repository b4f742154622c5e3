/*
 * Builds a reusable form field: an icon laid over a text or password field, local checks that pop
 * up an error tooltip, and server validation errors shown as red labels beneath it. The
 * constructor chooses the icon and field class from the type. isValid checks the text, setErrorMsg
 * appends or clears labels, and any focus change removes both kinds of error display.
 */
package com.ht.utilities.controllers;

import com.ht.utilities.models.strings.Strings;

import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EditField extends VBox
{
    // UI
    private final double IMAGE_WIDTH = 40;
    /**
     * The same 30-pixel icon decorates the tooltip and every error label.
     */
    private final Image TOOLTIPERR_IMG = new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/warning-red_30.png"), 0, 30, true, false);

    private Type            mType;
    private ImageView       mImageLogo;
    private TextField       mTextField;
    private AnchorPane      mContent;
    private Tooltip         mValidationTip;
    private Locale          mLanguage;

    public enum Type { EMAIL, PASSWORD, TEXT }

    /**
     * Maps server validation keys to messages. An unknown key maps to UNKNOWN, for which
     * setErrorMsg leaves a label with no text, and goes on with the next key.
     */
    private enum ValidationCode
    {
        FIELD_REQUIRED, EMAIL_NOT_VALID, NO_MATCH, MIN_CHARACTERS, UNKNOWN;
        public static ValidationCode getEnum(String value)
        {
            switch(value)
            {
                case "validation.required":
                    return FIELD_REQUIRED;
                case "validation.email":
                    return EMAIL_NOT_VALID;
                case "validation.confirmed":
                    return NO_MATCH;
                case "validation.min.string":
                    return MIN_CHARACTERS;
                default:
                    return UNKNOWN;
            }
        }
    }

    public EditField(Type type)
    {
        mType = type;

        // Logo
        switch(mType)
        {
            case EMAIL:
                mImageLogo = new ImageView(new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/field-email_30.png"), 0, 20, true, false));
                mTextField = new TextField();
                break;
            case PASSWORD:
                mImageLogo = new ImageView(new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/field-password_30.png"), 0, 20, true, false));
                // A PasswordField masks the typed text, so getField returns a PasswordField for
                // this type.
                mTextField = new PasswordField();
                break;
            default:
                mImageLogo = new ImageView(new Image(this.getClass().getResourceAsStream("/com/ht/utilities/ressources/images/field-name_30.png"), 0, 20, true, false));
                mTextField = new TextField();
                break;
        }

        StackPane pane = new StackPane();
        pane.setAlignment(Pos.CENTER_LEFT);
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        // Centres the icon in a 40-pixel slot. For example, an icon 20 wide gets layoutX (40 - 20)
        // / 2 = 10.
        pane.setLayoutX((IMAGE_WIDTH - mImageLogo.getImage().getWidth())/2);
        pane.getChildren().addAll(mImageLogo);

        // Field
        mTextField.getStyleClass().add("edit-field");

        // Layout
        mContent = new AnchorPane();
        AnchorPane.setBottomAnchor(mTextField, 0.0);
        AnchorPane.setTopAnchor(mTextField, 0.0);
        AnchorPane.setLeftAnchor(mTextField, 0.0);
        AnchorPane.setRightAnchor(mTextField, 0.0);
        // The field is added first and stretched to all four edges, so the icon pane is drawn over
        // its left side.
        mContent.getChildren().addAll(mTextField, pane);
        getChildren().add(mContent);

        // Validation tips
        mValidationTip = new Tooltip();
        mValidationTip.setAutoHide(true);
        mValidationTip.setGraphic(new ImageView(TOOLTIPERR_IMG));
        // Fires on gaining or losing focus, and keeps only mContent, so every error label is
        // removed.
        mTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                mValidationTip.hide();
                getChildren().retainAll(mContent);
            }
        });

        setLanguage(Locale.ENGLISH);
    }

    /**
     * Only stored, and used the next time isValid or setErrorMsg builds text.
     */
    public void setLanguage(Locale language)
    {
        mLanguage = language;
    }

    public boolean isValid()
    {
        if (mTextField.getText().length() == 0)
        {
            Point2D p = mTextField.localToScene(0.0, 0.0);
            mValidationTip.setText(Strings.getString(mLanguage, "EDITFIELD_FIELD_REQUIRED"));
            // Adds the field's scene position, the scene's offset in its window and the window's
            // position to get screen coordinates. This needs the field to be in a shown window.
            mValidationTip.show(mTextField, p.getX() + mTextField.getScene().getX() + mTextField.getScene().getWindow().getX(), p.getY() + mTextField.getScene().getY() + mTextField.getScene().getWindow().getY());
            return false;
        }

        if (mType.equals(Type.EMAIL))
        {
            String[] email = mTextField.getText().split("@");
            if (email.length == 2 && email[0].length() > 0 && email[1].length() > 0)
            {
                String[] domain = email[1].split("\\.");
                if (domain.length >= 2 && domain[domain.length - 1].length() > 1) return true;
            }

            Point2D p = mTextField.localToScene(0.0, 0.0);
            mValidationTip.setText(Strings.getString(mLanguage, "EDITFIELD_EMAIL_NOT_VALID"));
            mValidationTip.show(mTextField, p.getX() + mTextField.getScene().getX() + mTextField.getScene().getWindow().getX(), p.getY() + mTextField.getScene().getY() + mTextField.getScene().getWindow().getY());
            return false;
        }

        return true;
    }

    /**
     * A non-null array adds one label per entry without clearing earlier ones, so repeated calls
     * add more labels. An empty array adds nothing, and null removes every label.
     */
    public void setErrorMsg(String[] msg)
    {
        if (msg != null)
        {
            for (String error : msg)
            {
                Label lbl = new Label();
                lbl.getStyleClass().add("red-text");
                lbl.setGraphic(new ImageView(TOOLTIPERR_IMG));
                getChildren().add(lbl);

                switch(ValidationCode.getEnum(error))
                {
                    case FIELD_REQUIRED:
                        lbl.setText(Strings.getString(mLanguage, "EDITFIELD_FIELD_REQUIRED"));
                        break;
                    case EMAIL_NOT_VALID:
                        lbl.setText(Strings.getString(mLanguage, "EDITFIELD_EMAIL_NOT_VALID"));
                        break;
                    case NO_MATCH:
                        lbl.setText(Strings.getString(mLanguage, "EDITFIELD_NO_MATCH"));
                        break;
                    case MIN_CHARACTERS:
                        lbl.setText(Strings.getString(mLanguage, "EDITFIELD_MIN_CHARACTERS"));
                        break;
                    default:
                        break;
                }
            }
        }
        else { getChildren().retainAll(mContent); }
    }

    public TextField getField() { return mTextField; }
}
