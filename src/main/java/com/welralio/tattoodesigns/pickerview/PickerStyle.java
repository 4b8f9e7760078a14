/*
 * Holds the shapes the colour picker's wheel can be drawn in.
 */
package com.welralio.tattoodesigns.pickerview;

/**
 * The look of the colour picker's wheel (ColorPickerBuilder.wheelType).
 */
public class PickerStyle {
    public enum Shape {
        /**
         * Samples of one size on every ring.
         */
        CIRCLE,
        /**
         * Samples that grow towards the rim, like petals.
         */
        FLOWER
    }
}
