/*
 * Displays one word as a JavaFX Label whose look comes entirely from CSS style classes. Five
 * on/off state classes can be combined freely: selected, focussed, replaced, speech focussed and
 * on speech focussed. Exactly one text colour class is kept at a time and tracked in mActiveClass,
 * so the next colour change can remove it. The constructor sets the text and then applies the
 * white class, so every new word starts with a colour class in place.
 */
package com.ht.utilities.view.javafxutils.spanword;

import javafx.scene.control.Label;

public class SpanWord extends Label {
  // Les styles possible pour la POI
  private final String  TRANSPFONT_WHITETEXT_STYLE         = "spanword";
  private final String  TRANSPFONT_GREENTEXT_STYLE         = "spanword-green";
  private final String  TRANSPFONT_BLUETEXT_STYLE          = "spanword-blue";
  private final String  TRANSPFONT_REDTEXT_STYLE           = "spanword-red";
  private final String  SPANWORD_SPEECH_FOCUSED            = "spanword-speech-focussed";
  private final String  SPANWORD_ONSPEECH_FOCUSED          = "spanword-on-speech-focussed";
  private final String  SPANWORD_SELECTED                  = "spanword-selected";
  private final String  SPANWORD_FOCUSED                   = "spanword-focussed";
  private final String  SPANWORD_REPLACED                  = "spanword-replaced";

  /**
   * Colour class currently in the style class list; null until the constructor's setTextColor
   * call.
   */
  private String        mActiveClass;

  public SpanWord(String word) {
    super();
    setSpanWordTxt(word);
    setTextColor(SpanWordEnum.SpanWordTextColor.WHITE);
  }

  public void setSpanWordTxt(String word) {
    // A null word is shown as empty text.
    if (word != null) {
      this.setText(word);
    } else {
      this.setText("");
    }
  }

  public void setSelected(boolean state) {
    // The contains check stops the class from being added twice, and removeAll strips every copy,
    // so repeating a call with the same state leaves the list unchanged.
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
    // WHITE and any value not listed fall through to the plain spanword class; GREEN, for example,
    // maps to spanword-green.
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
   * Remplace la classe de style active du mot.
   * 
   * @param style
   */
  private void setSpanStyle(String style) {
    // Removing the previous colour class before adding the new one keeps a single colour class in
    // the list; RED then BLUE turns spanword-red into spanword-blue rather than leaving both.
    getStyleClass().removeAll(mActiveClass);
    mActiveClass = style;
    getStyleClass().add(mActiveClass);
  }
}
