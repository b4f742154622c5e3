/*
 * An editable TextField version of SpanWord that uses the same state classes and a single colour
 * class, and also sizes itself to its text. A text-property listener measures each new text with
 * an off-screen Text node in the current font. It sets the preferred width to that width plus 4
 * px. setTextFont restyles the field through inline CSS and remeasures.
 */
package com.ht.utilities.view.javafxutils.spanword;

import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.TextField;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SpanWordEditable extends TextField {
  // Les styles possible pour la NGram
  private static final String TRANSPFONT_WHITETEXT_STYLE = "spanword";
  private static final String TRANSPFONT_GREENTEXT_STYLE = "spanword-green";
  private static final String TRANSPFONT_BLUETEXT_STYLE  = "spanword-blue";
  private static final String TRANSPFONT_REDTEXT_STYLE   = "spanword-red";
  private static final String SPANWORD_SPEECH_FOCUSED    = "spanword-speech-focussed";
  private static final String SPANWORD_ONSPEECH_FOCUSED  = "spanword-on-speech-focussed";
  private static final String SPANWORD_SELECTED          = "spanword-selected";
  private static final String SPANWORD_FOCUSED           = "spanword-focussed";
  private static final String SPANWORD_REPLACED          = "spanword-replaced";

  // Les dimensions d'affichage
  private final double        SPANWORDEDITABLE_WIDTH_OFFSET = 4;

  private String              mActiveClass;
  /**
   * Font used for measuring; setTextFont keeps it in step with the CSS font applied to the field.
   */
  private Font                mFont;

  public SpanWordEditable(String word) {
    super();
    // Registered before any text is set, so each text change resizes the field.
    this.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        setSpanWordEditableWidthToText(newValue);
      }
    });
    setSpanWordTxt(word);
    setTextColor(SpanWordEnum.SpanWordTextColor.WHITE);
    mFont = new Font("Arial", 12);
  }

  public void setSpanWordTxt(String word) {
    if (word != null) {
      this.setText(word);
    } else {
      this.setText("");
    }
  }

  public void setTextFont(Font font) {
    // Nothing happens when the font equals the current one.
    if (!mFont.equals(font)) {
      mFont = font;
      // The family name is wrapped in double quotes so a name with spaces stays one CSS value; a
      // 12 pt font gives -fx-font-size:12.0 followed by the quoted family.
      this.setStyle("-fx-font-size:" + font.getSize() + ";-fx-font-family:\"" + font.getFamily() + "\";");
      // A font change does not fire the text listener, so the width is recomputed here.
      setSpanWordEditableWidthToText(getText());
    }
  }

  public void setSelected(boolean state) {
    // The contains check prevents a duplicate class and removeAll clears every copy, so repeated
    // calls change nothing.
    if (state) {
      if (!getStyleClass().contains(SPANWORD_SELECTED)) {
        getStyleClass().add(SPANWORD_SELECTED);
      }
    } else {
      getStyleClass().removeAll(SPANWORD_SELECTED);
    }
  }

  public void setFocus(boolean state) {
    if (state) {
      if (!getStyleClass().contains(SPANWORD_FOCUSED)) {
        getStyleClass().add(SPANWORD_FOCUSED);
      }
    } else {
      getStyleClass().removeAll(SPANWORD_FOCUSED);
    }
  }

  public void setReplaced(boolean state) {
    if (state) {
      if (!getStyleClass().contains(SPANWORD_REPLACED)) {
        getStyleClass().add(SPANWORD_REPLACED);
      }
    } else {
      getStyleClass().removeAll(SPANWORD_REPLACED);
    }
  }

  public void setSpeechFocussed(boolean state) {
    if (state) {
      if (!getStyleClass().contains(SPANWORD_SPEECH_FOCUSED)) {
        getStyleClass().add(SPANWORD_SPEECH_FOCUSED);
      }
    } else {
      getStyleClass().removeAll(SPANWORD_SPEECH_FOCUSED);
    }
  }

  public void setOnSpeechFocussed(boolean state) {
    if (state) {
      if (!getStyleClass().contains(SPANWORD_ONSPEECH_FOCUSED)) {
        getStyleClass().add(SPANWORD_ONSPEECH_FOCUSED);
      }
    } else {
      getStyleClass().removeAll(SPANWORD_ONSPEECH_FOCUSED);
    }
  }

  /**
   * Applique la couleur du texte du mot.
   * 
   * @param color
   */
  public void setTextColor(SpanWordEnum.SpanWordTextColor color) {
    switch (color) {
    case BLUE:
      setSpanStyle(TRANSPFONT_BLUETEXT_STYLE);
      break;
    case GREEN:
      setSpanStyle(TRANSPFONT_GREENTEXT_STYLE);
      break;
    case RED:
      setSpanStyle(TRANSPFONT_REDTEXT_STYLE);
      break;
    case WHITE:
    default:
      setSpanStyle(TRANSPFONT_WHITETEXT_STYLE);
      break;
    }
  }

  /**
   * Remplace la classe de style active du champ.
   * 
   * @param style
   */
  private void setSpanStyle(String style) {
    // Skips the work when the colour is unchanged; otherwise each entry equal to the old class is
    // removed through the iterator before the new one is appended. On the first call mActiveClass
    // is null, so no entry matches.
    if (!style.equals(mActiveClass)) {
      Iterator<String> iterator = getStyleClass().iterator();
      while (iterator.hasNext()) {
        String next = iterator.next();
        if (next.equals(mActiveClass)) {
          iterator.remove();
        }
      }
      mActiveClass = style;
      getStyleClass().add(mActiveClass);
    }
  }

  private void setSpanWordEditableWidthToText(String words) {
    // This Text node is never added to a scene; it only measures the string's layout width in
    // mFont.
    Text text = new Text();
    text.setText(words);
    text.setFont(mFont);

    Bounds bounds = text.getLayoutBounds();
    setPrefWidth(bounds.getWidth() + SPANWORDEDITABLE_WIDTH_OFFSET);
  }
}
