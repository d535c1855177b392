package kd.bos.form;

import java.awt.Color;

/**
 * Stand-in for the host platform: colour helpers.
 */
public class ColorUtils {
    /** "#rrggbb", lower case. */
    public String toHexFromColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
