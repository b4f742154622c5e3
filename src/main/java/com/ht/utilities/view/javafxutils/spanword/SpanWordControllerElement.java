/*
 * A toggle button that shows an image with empty text and carries a TagName, which
 * SpanWordController's toggle-group listener reads to decide which event to raise.
 */
package com.ht.utilities.view.javafxutils.spanword;

import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SpanWordControllerElement extends ToggleButton {
  // Les styles possibles
  private final String         SPANWORDCONTROLLER_ELEMENT = "spanword-controller-element";

  /**
   * Read on every selection change, so changing it with setTagName changes which event this toggle
   * raises.
   */
  private SpanWordController.TagName mTag;

  /**
   * Constructeur SpanWordControllerElement<br>
   * 
   * @param image
   *          l'image presente dans le bouton
   * 
   * @param tag
   *          le tag de l'element
   */
  public SpanWordControllerElement(Image image, final SpanWordController.TagName tag) {
    super("", new ImageView(image));
    getStyleClass().add(SPANWORDCONTROLLER_ELEMENT);
    mTag = tag;
  }

  /**
   * @return the tag
   */
  public SpanWordController.TagName getTagName() {
    return mTag;
  }

  /**
   * @param tagName
   *          the tag to set
   */
  public void setTagName(SpanWordController.TagName tagName) {
    this.mTag = tagName;
  }
}
