// Stand-in for the native ad templates' NativeTemplateStyle: holds the two colours the app sets.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Holds just these two colours; the library's style also carries typefaces, text sizes and more
 * backgrounds.
 */
public class NativeTemplateStyle {
    final ColorDrawable mainBackground;
    final ColorDrawable textBackground;

    private NativeTemplateStyle(ColorDrawable mainBackground, ColorDrawable textBackground) {
        this.mainBackground = mainBackground;
        this.textBackground = textBackground;
    }

    public static class Builder {
        private ColorDrawable mainBackground;
        private ColorDrawable textBackground;

        public Builder withMainBackgroundColor(ColorDrawable color) {
            mainBackground = color;
            return this;
        }

        public Builder withPrimaryTextBackgroundColor(ColorDrawable color) {
            textBackground = color;
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle(mainBackground, textBackground);
        }
    }
}
