/*
 * Removes character styles from a range of a Spannable while keeping the parts of affected spans
 * that lie outside that range. Both public methods first record saved pieces for each character
 * style that crosses the range without exactly matching it. These pieces are wrapped copies
 * covering the text before and after the range. The methods then remove or rewrite spans. Only if
 * something changed do they re-add the outer pieces, and only for spans that are no longer
 * attached.
 */
package com.branenex.app;

import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

class SpanUtils {

    /**
     * Removes spans in start..end whose underlying class is exactly spanClass, so subclasses do
     * not match. Returns whether any were removed.
     */
    static boolean removeSpansOfType(Spannable spannable, int start, int end, Class<?> spanClass) {
        ArrayList<SavedSpan> savedSpans = collectSpanBounds(spannable, start, end);
        boolean changed = removeSpansByClass(spannable, start, end, spanClass);

        if (changed) {
            restoreSpanBounds(spannable, savedSpans);
        }

        return changed;
    }

    /**
     * Clears the styleMask bits from StyleSpans in start..end. Returns whether any span had all of
     * those bits set.
     */
    static boolean removeStyleBits(Spannable spannable, int start, int end, int styleMask) {
        ArrayList<SavedSpan> savedSpans = collectSpanBounds(spannable, start, end);
        boolean changed = stripBoldBits(spannable, start, end, styleMask);

        if (changed) {
            restoreSpanBounds(spannable, savedSpans);
        }

        return changed;
    }

    private static ArrayList<SavedSpan> collectSpanBounds(Spannable spannable, int start, int end) {
        ArrayList<SavedSpan> savedSpans = new ArrayList<>();
        Object[] spans = spannable.getSpans(start, end, Object.class);
        for (Object span : spans) {
            if (!(span instanceof CharacterStyle)) {
                continue;
            }
            SavedSpan saved = new SavedSpan();
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            // A span covering exactly the range has no outer pieces, so nothing is saved for it.
            if (spanStart == start && spanEnd == end) {
                continue;
            }
            saved.flags = spannable.getSpanFlags(span);
            saved.span = span;
            // Example: a span over 2..10 with range 4..6 saves one copy for 2..4 and one for
            // 6..10. A span inside the range, say 5..6, gives 5..4 and 6..6, which hasRange later
            // rejects.
            saved.startBound.style = CharacterStyle.wrap((CharacterStyle) span);
            saved.startBound.start = spanStart;
            saved.startBound.end = start;
            saved.endBound.style = CharacterStyle.wrap((CharacterStyle) span);
            saved.endBound.start = end;
            saved.endBound.end = spanEnd;
            savedSpans.add(saved);
        }
        return savedSpans;
    }

    private static boolean removeSpansByClass(Spannable spannable, int start, int end, Class<?> spanClass) {
        boolean changed = false;
        CharacterStyle[] spans = spannable.getSpans(start, end, CharacterStyle.class);
        for (CharacterStyle span : spans) {
            if (span.getUnderlying().getClass() == spanClass) {
                spannable.removeSpan(span);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean stripBoldBits(Spannable spannable, int start, int end, int styleMask) {
        boolean changed = false;
        MetricAffectingSpan[] spans = spannable.getSpans(start, end, MetricAffectingSpan.class);
        for (MetricAffectingSpan span : spans) {
            MetricAffectingSpan style = span.getUnderlying();
            if (style instanceof StyleSpan) {
                int flags = spannable.getSpanFlags(style);
                int type = ((StyleSpan) style).getStyle();
                // Example: with styleMask 1 (bold), a bold-italic span of type 3 counts as changed
                // and becomes type 2 (italic).
                changed = changed || ((type & styleMask) == styleMask);
                type = type & ~styleMask;
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(span);
                // Each matching span is replaced by a new StyleSpan over its own full range, even
                // when its style did not contain the mask bits.
                if (spanEnd >= 0 && spanStart >= 0) {
                    spannable.removeSpan(span);
                    spannable.setSpan(new StyleSpan(type), spanStart, spanEnd, flags);
                }
            }
        }
        return changed;
    }

    private static void restoreSpanBounds(Spannable spannable, ArrayList<SavedSpan> savedSpans) {
        for (SavedSpan saved : savedSpans) {
            // A span that is still attached was not removed, so its outer pieces are not needed.
            if (spannable.getSpanStart(saved.span) >= 0) {
                continue;
            }
            if (saved.startBound.hasRange()) {
                spannable.setSpan(saved.startBound.style, saved.startBound.start, saved.startBound.end, saved.flags);
            }
            if (saved.endBound.hasRange()) {
                spannable.setSpan(saved.endBound.style, saved.endBound.start, saved.endBound.end, saved.flags);
            }
        }
    }

    private static class SpanBounds {
        CharacterStyle style;
        int start;
        int end;

        /**
         * False for empty or inverted bounds, where start is not below end.
         */
        boolean hasRange() {
            return start < end;
        }
    }

    /**
     * Holds one span that crossed the range: the original object, its flags, and the pieces before
     * and after the range.
     */
    private static class SavedSpan {
        SpanBounds startBound = new SpanBounds();
        SpanBounds endBound = new SpanBounds();
        int flags;
        Object span;
    }
}
