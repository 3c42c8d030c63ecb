/*
 * Shows password text as a run of one fixed mask character: the wrapper reports the source's
 * length but returns the mask for every index.
 */
package app.payment.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskedPasswordTransformation extends PasswordTransformationMethod {
    private char maskChar;

    public MaskedPasswordTransformation() {
        maskChar = '\uf355';
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedText(source, maskChar);
    }

    private class MaskedText implements CharSequence {
        private CharSequence text;
        private char mask;

        public MaskedText(CharSequence text, char mask) {
            this.text = text;
            this.mask = mask;
        }

        @Override
        public char charAt(int index) {
            return mask;
        }

        @Override
        public int length() {
            // Matching the source length keeps cursor and selection positions in step with the
            // real text.
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-ranges stay masked and are cut from the source, so their length matches.
            return new MaskedText(text.subSequence(start, end), mask);
        }
    }
}
