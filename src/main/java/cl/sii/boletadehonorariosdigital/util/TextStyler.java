/*
 * Returns the string as a SpannableStringBuilder with the first occurrence of a substring set in
 * bold.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class TextStyler {

    public static SpannableStringBuilder boldSubstring(String haystack, String needle) {

        // Only the first match is bolded; later occurrences stay plain.
        int start = haystack.indexOf(needle);
        int end = start + needle.length();

        SpannableStringBuilder str = new SpannableStringBuilder(haystack);
        // A needle that is not in the haystack leaves the text plain.
        if (start >= 0) {
            str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return str;
    }
}
