/*
 * Robolectric tests of TextView_Soodex's four attribute-driven behaviours. Each test builds a view
 * with a 40 px text size and one flag switched on. For forceTextFit and fitMultiLine, the helper
 * layout measures and lays the view out in a fixed box so its fitting can run, and the test checks
 * the resulting text size, lines and font metrics. fixSizeToBackground is checked through measure
 * alone, and shrinkOnTouch through touch events that change the size and colour while pressed.
 */
package com.valtetor.library.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valtetor.wordsearch2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// real text measuring needs the native graphics
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextView_SoodexTest {
    /**
     * At 40 px this line is wider than the 200 px boxes below, so the fitting has to shrink it.
     */
    private static final String LONG_TEXT = "A rather long line of text that cannot fit";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every view made here starts at 40 px with pressedColor red and only the named flag set. The
     * 40 is the size that the fitting and shrink assertions compare against.
     */
    private TextView_Soodex view(String flag) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(getAttr(flag), "true")
                .addAttribute(R.attr.pressedColor, "#FF0000")
                .build();
        return new TextView_Soodex(activity, attrs);
    }

    /**
     * Any name not matched by a case, including "shrinkOnTouch" itself, falls through to the
     * shrinkOnTouch attribute.
     */
    private static int getAttr(String name) {
        switch (name) {
            case "forceTextFit": return R.attr.forceTextFit;
            case "fitMultiLine": return R.attr.fitMultiLine;
            case "fixSizeToBackground": return R.attr.fixSizeToBackground;
            default: return R.attr.shrinkOnTouch;
        }
    }

    // lays the view out in a box of the given size
    private void layout(TextView_Soodex tv, int width, int height) {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(tv, new FrameLayout.LayoutParams(width, height));
        // Both specs are EXACTLY, so the view gets this box whatever its text asks for. layout
        // then runs after measure, so the fitting sees the final size.
        tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        tv.layout(0, 0, width, height);
    }

    @Test
    public void forceTextFitShrinksOnlyWhatDoesNotFit() {
        TextView_Soodex tv = view("forceTextFit");
        tv.setText(LONG_TEXT);
        layout(tv, 200, 200);
        float fitted = tv.getTextSize();
        assertTrue(fitted < 40);
        // After fitting, the text must be narrower than the 200 px box, not just smaller than 40
        // px.
        assertTrue(tv.getPaint().measureText(LONG_TEXT) < 200);

        // a text that fits again grows back to the original size
        tv.setText("Hi");
        // Setting new text re-runs the fitting without a new layout call, and text that fits
        // returns to the starting 40 px.
        assertEquals(40f, tv.getTextSize(), 0.01f);

        // a low box shrinks the line height too
        TextView_Soodex low = view("forceTextFit");
        low.setText("Hi");
        layout(low, 400, 20);
        android.graphics.Paint.FontMetrics fm = low.getPaint().getFontMetrics();
        // With a 20 px high box, the font's full line height (top to bottom) must come under 20
        // px, not just the width.
        assertTrue(fm.bottom - fm.top < 20);
    }

    @Test
    public void fitMultiLineWrapsAndShrinksToTheBox() {
        TextView_Soodex tv = view("fitMultiLine");
        tv.setText(LONG_TEXT + " " + LONG_TEXT);
        layout(tv, 200, 100);
        assertTrue(tv.getTextSize() < 40);
        // measureLines returns the laid-out height first and the line count second, for the given
        // text, size and width.
        int[] measures = tv.measureLines(LONG_TEXT + " " + LONG_TEXT, tv.getTextSize(), 200);
        assertTrue(measures[1] > 1);
        assertTrue(measures[0] <= 100);
        // The view also raises its own maxLines beyond one so the wrapped lines can be shown.
        assertTrue(tv.getMaxLines() > 1);

        // the lines set are those of the fitted size, not of the last (rejected) size tried
        TextView_Soodex narrow = view("fitMultiLine");
        narrow.setText(LONG_TEXT);
        layout(narrow, 180, 120);
        // maxLines must equal the line count measured at the size that was kept. If the last,
        // rejected size were used instead, the two would differ.
        assertEquals(narrow.measureLines(LONG_TEXT, narrow.getTextSize(), 180)[1], narrow.getMaxLines());

        // two lines that fit (101 px laid out) keep their size: a gap between rows is no whole row
        TextView_Soodex two = view("fitMultiLine");
        two.setText("Hi\nHo");
        // Two rows at 40 px lay out to 101 px, which is under 110. Counting the gap between rows
        // as another whole row would wrongly shrink the text.
        layout(two, 400, 110);
        assertEquals(40f, two.getTextSize(), 0.01f);
        assertTrue(two.getLayout().getHeight() <= 110);

        // a blank line and a trailing newline take rows too
        assertEquals(4, tv.measureLines("Hi\n\nHo\n", 40, 400)[1]);
    }

    @Test
    public void fixSizeToBackgroundTakesTheBackgroundsSize() {
        TextView_Soodex tv = view("fixSizeToBackground");
        ShapeDrawable background = new ShapeDrawable();
        background.setIntrinsicWidth(120);
        background.setIntrinsicHeight(60);
        tv.setBackground(background);
        tv.setText(LONG_TEXT);
        // AT_MOST 500 would let the long text grow to 500 px, so getting 120 by 60 shows that the
        // background's intrinsic size wins.
        tv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(120, tv.getMeasuredWidth());
        assertEquals(60, tv.getMeasuredHeight());

        // clearing the background drops its size
        tv.setBackground(null);
        tv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // With no background, the long text fills the whole 500 px allowed.
        assertEquals(500, tv.getMeasuredWidth());
    }

    @Test
    public void shrinkOnTouchWhilePressed() {
        TextView_Soodex tv = view("shrinkOnTouch");
        tv.setTextColor(Color.WHITE);
        tv.setText("Play");
        tv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // While pressed, the size drops to 36 px, which is 90% of 40.
        assertEquals(36f, tv.getTextSize(), 0.01f);
        // The pressedColor #FF0000 set in view() is Color.RED.
        assertEquals(Color.RED, tv.getCurrentTextColor());
        tv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(40f, tv.getTextSize(), 0.01f);

        // text fitted to its background at construction is back at its fitted size on release
        TextView_Soodex fitted = new TextView_Soodex(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(android.R.attr.text, LONG_TEXT)
                .addAttribute(android.R.attr.background, "@drawable/ic_purchase_price_bg")
                .addAttribute(R.attr.fixSizeToBackground, "true")
                .addAttribute(R.attr.shrinkOnTouch, "true")
                .build());
        float size = fitted.getTextSize();
        assertTrue(size < 40);
        fitted.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        fitted.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Release must restore the fitted size, not the 40 px from the attributes.
        assertEquals(size, fitted.getTextSize(), 0.01f);
    }

    @Test
    public void codeBuiltViewKeepsItsTextColorWhenEnabled() {
        // The constructor that takes a String builds a view with no XML attributes. The alpha
        // check confirms its text colour stays visible after setEnabled.
        TextView_Soodex tv = new TextView_Soodex(activity, (String) null);
        int color = tv.getCurrentTextColor();
        tv.setEnabled(true);
        assertEquals(color, tv.getCurrentTextColor());
        assertTrue(Color.alpha(color) > 0);
    }
}
