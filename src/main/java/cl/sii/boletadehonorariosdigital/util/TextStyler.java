package cl.sii.boletadehonorariosdigital.util;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class TextStyler {

    public static SpannableStringBuilder boldSubstring(String haystack, String needle) {

        int start = haystack.indexOf(needle);
        int end = haystack.length();

        SpannableStringBuilder str = new SpannableStringBuilder(haystack);
        str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return str;
    }
}
