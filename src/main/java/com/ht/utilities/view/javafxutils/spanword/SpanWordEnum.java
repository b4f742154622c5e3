/*
 * Groups SpanWordTextColor, a nested enum of four text colour constants.
 */
package com.ht.utilities.view.javafxutils.spanword;

public class SpanWordEnum {

    public enum SpanWordTextColor {
        WHITE,
        GREEN,
        BLUE,
        RED
    }
}
