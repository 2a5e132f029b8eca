/*
 * A text view that shrinks its font so the text fits its bounds, and can stick to its background's
 * own size. Fitting is a binary search on the text size, run from the XML constructor, onMeasure,
 * onSizeChanged, onTextChanged and setOriginalTextSize. A single-line mode fits width and then
 * height; a multi-line mode wraps words with measureLines and fits the total height.
 * originalTextSize is the upper bound for every search, and currentTextSize keeps the last fitted
 * size. onTouchEvent reads currentTextSize to shrink the text to 90% on press and restore it on
 * release.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.valtetor.library.FontManager;
import com.valtetor.soodexlibrary.R;

public class TextView_Soodex extends AppCompatTextView {

    /**
     * Separate from View's own tag; only getTag2 and setTag2 touch it.
     */
    private String tag;
    /**
     * Any one of forceTextFit or fitMultiLine turns fitting on, and fitMultiLine picks the wrapped
     * branch in fitTextToBounds.
     */
    private boolean forceTextFit = false;
    private boolean fitMultiLine = false;
    private boolean fixSizeToBackground = false;
    /**
     * When set, a press shrinks the text and switches to pressedColor, as handled in onTouchEvent.
     */
    private boolean shrinkOnTouch = false;
    /**
     * When set, fitTextToBounds does not call fitHeightToText after sizing the text.
     */
    private boolean skipHeightFix = false;
    /**
     * Color restored on release and on setEnabled(true).
     */
    private int normalTextColor = 0;

    /**
     * 0 means not captured yet; fitTextToBounds fills it from the current size on its first run.
     */
    private float originalTextSize = 0;
    /**
     * Caps the row count in the multi-line search; 0 or below means no cap.
     */
    private int originalMaxLines = 0;
    private boolean logEnabled = false;
    /**
     * Size in px applied by the last fit, or 0 if none has run.
     */
    private float currentTextSize = 0;

    /**
     * True between a touch down and its release; while true, a single-line fit scales its result
     * by 0.9 so the shrink survives a refit.
     */
    private boolean pressed = false;
    /**
     * Null means no color change. The XML constructor always fills both values, falling back to
     * the current color, while the font constructor leaves them null.
     */
    private Integer pressedColor = null;
    private Integer disabledColor = null;

    /**
     * Intrinsic size of the background, or 0 if there is none. Both are only updated while
     * fixSizeToBackground is true.
     */
    private int backgroundWidth;
    private int backgroundHeight;

    /**
     * Programmatic constructor: every flag stays false and both extra colors stay null. A font
     * name that FontManager can't resolve leaves the default typeface.
     */
    public TextView_Soodex(Context context, String fontName) {
        super(context);
        normalTextColor = getCurrentTextColor();
        if (fontName != null) {
            Typeface font = FontManager.getTypeface(context, fontName);
            if (font != null) {
                setTypeface(font);
            }
        }
    }

    public TextView_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView_Soodex);

        //get font
        final String fontName = a.getString(R.styleable.TextView_Soodex_font);

        //get text gradient colors
        final String gradientColor = a.getString(R.styleable.TextView_Soodex_gradientColor);

        forceTextFit = a.getBoolean(R.styleable.TextView_Soodex_forceTextFit, false);
        fitMultiLine = a.getBoolean(R.styleable.TextView_Soodex_fitMultiLine, false);
        fixSizeToBackground = a.getBoolean(R.styleable.TextView_Soodex_fixSizeToBackground, false);
        shrinkOnTouch = a.getBoolean(R.styleable.TextView_Soodex_shrinkOnTouch, false);
        skipHeightFix = a.getBoolean(R.styleable.TextView_Soodex_skipHeightFix, false);
        normalTextColor = getCurrentTextColor();
        // With no attribute the current color is the default, so a press makes no visible color
        // change.
        pressedColor = a.getInt(R.styleable.TextView_Soodex_pressedColor, getCurrentTextColor());
        disabledColor = a.getInt(R.styleable.TextView_Soodex_disabledColor, getCurrentTextColor());

        // Captured before any fitting runs, so this is the upper bound for every later binary
        // search.
        originalTextSize = getTextSize();
        originalMaxLines = getMaxLines();
        logEnabled = a.getBoolean(R.styleable.TextView_Soodex_logEnabled, false);

        // Every value needed later has already been copied into fields or locals.
        a.recycle();

        if (fontName != null) {
            Typeface font = FontManager.getTypeface(context, fontName);
            if (font != null) {
                setTypeface(font);
            }
        }

        //If we have valid colors then create shader for Gradient Effect
        if (gradientColor != null) {
            // A gradient string that Color.parseColor rejects throws here, and the text keeps a
            // plain color.
            try {
                // Vertical gradient from y = 0 to y = text size, going from the current color to
                // the parsed one. CLAMP keeps both end colors solid beyond that span.
                LinearGradient shader = new LinearGradient(0, 0, 0,
                        getPaint().getTextSize(), new int[]{
                        getCurrentTextColor(), Color.parseColor(gradientColor)},
                        new float[]{0, 1}, Shader.TileMode.CLAMP);
                getPaint().setShader(shader);
            } catch (Exception e) {

            }
        }
        // Backgrounds set while the superclass constructor runs arrive while this flag is still
        // false, so the size is read here directly. With no background both are 0, and the fit
        // returns at its guard.
        if (fixSizeToBackground) {
            if (this.getBackground() != null) {
                backgroundWidth = getBackground().getIntrinsicWidth();
                backgroundHeight = getBackground().getIntrinsicHeight();
            }
            fitTextToBounds(getText().toString(), backgroundWidth, backgroundHeight);
        }
    }

    /**
     * Only acts on a WRAP_CONTENT height. If the given height is below one font line (top to
     * bottom), the view height is raised to that line height, truncated. Example: height 20 with
     * line height 27.6 gives setHeight(27).
     */
    private void fitHeightToText(int height) {
        if (height > 0) {
            if (this.getLayoutParams() !=null && this.getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT) {
                Paint textPaint = new Paint();
                textPaint.set(this.getPaint());
                textPaint.setTextSize(this.getTextSize());
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float lineHeight = fm.bottom - fm.top;
                if (height < lineHeight) {
                    this.setHeight((int)lineHeight);
                }
            }
        }
    }

    /**
     * Returns the widest hard line in px. An empty string splits into one empty line, which gives
     * 0.
     */
    private float measureMaxLineWidth(Paint paint, String text){
        float maxWidth = 0f;
        String[] lines = text.split("\n");
        for(int i = 0; i < lines.length; i++){
            float lineW = paint.measureText(lines[i]);
            if(lineW > maxWidth){
                maxWidth = lineW;
            }
        }

        return maxWidth;
    }

    /**
     * Sets the text size so the text fits maxWidth by maxHeight, both including padding, and
     * records that size in currentTextSize. It returns at once for empty text or a non-positive
     * bound, such as a view that has not been laid out yet.
     */
    private void fitTextToBounds(String text, int maxWidth, int maxHeight) {
        if (text == null || text.length() == 0 || maxWidth <= 0 || maxHeight <= 0) {
            return;
        }
        if (originalTextSize == 0) {
            originalTextSize = getTextSize();
        }
        if (originalMaxLines == 0) {
            originalMaxLines = getMaxLines();
        }
        float hi = originalTextSize;
        // Resetting to the original size first means a text that now fits goes back to full size,
        // because no later branch calls setTextSize when nothing overflows.
        if (getTextSize() != originalTextSize) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
        currentTextSize = originalTextSize;
        // The search stops once the interval is 0.5 px or narrower. From hi = 40 and lo = 2 that
        // takes 7 halvings: 38, 19, 9.5, 4.75, 2.375, 1.19, 0.59, then 0.30.
        final float threshold = 0.5f;
        // If padding leaves no room, every probe fails and lo stays at its floor of 2 px.
        int availableWidth = maxWidth - this.getPaddingLeft() - this.getPaddingRight();
        int availableHeight = maxHeight - this.getPaddingTop() - this.getPaddingBottom();
        float textHeight = 0;

        if (!fitMultiLine) {
            Paint textPaint = new Paint();
            textPaint.set(this.getPaint());
            textPaint.setTextSize(originalTextSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            //todo: check lineHeight against spacing between lines
            textHeight = fm.bottom - fm.top;
            int textWidth = (int) Math.ceil(measureMaxLineWidth(textPaint, text));

            // Probes too wide move hi down and probes that fit move lo up, so lo ends on the
            // largest tested size that fits, or on 2.
            if (textWidth >= availableWidth) {
                float lo = 2;
                while ((hi - lo) > threshold) {
                    float size = (hi + lo) / 2;
                    textPaint.setTextSize(size);
                    if(measureMaxLineWidth(textPaint, text) >= availableWidth){
                        hi = size;
                    }else{
                        lo = size;
                    }
                }
                if (pressed) {
                    lo *= 0.9f;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
                currentTextSize = lo;

                // The line height is measured again at the new size for the height check below.
                textPaint = new Paint();
                textPaint.set(this.getPaint());
                textPaint.setTextSize(currentTextSize);
                fm = textPaint.getFontMetrics();
                textHeight = fm.bottom - fm.top;
            }

            // Skipped for WRAP_CONTENT heights, which grow to the text. hi carries over from the
            // width search, so this search starts from that narrower upper bound.
            if (availableHeight > 0 && textHeight >= availableHeight && (this.getLayoutParams() == null || this.getLayoutParams().height != FrameLayout.LayoutParams.WRAP_CONTENT)) {
                float lo = 2;

                while ((hi - lo) > threshold) {
                    float size = (hi + lo) / 2;

                    textPaint.setTextSize(size);
                    fm = textPaint.getFontMetrics();
                    textHeight = fm.bottom - fm.top;

                    if (textHeight >= availableHeight) {
                        hi = size;
                    } else {
                        lo = size;
                    }
                }
                if (pressed) {
                    lo *= 0.9f;
                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
                currentTextSize = lo;
            }
        } else {
            // measures[0] is the total height in px and measures[1] the row count. Only too much
            // height starts the search, so exceeding originalMaxLines at the original size alone
            // does not.
            int[] measures = measureLines(text, originalTextSize, availableWidth);

            if (measures[0] > availableHeight) {
                float lo = 2;

                while ((hi - lo) > threshold) {
                    float size = (hi + lo) / 2;
                    measures = measureLines(text, size, availableWidth);
                    // A probe with more rows than originalMaxLines is rejected by forcing its
                    // height one past the limit.
                    if (measures[0] == -1 || (originalMaxLines > 0 && measures[1] > originalMaxLines)) {
                        measures[0] = availableHeight + 1;
                    }
                    if (measures[0] > availableHeight) {
                        hi = size;
                    } else {
                        lo = size;
                    }
                }
                // The line count is measured again at lo, since the last sample may have been the
                // rejected hi side.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
                currentTextSize = lo;
                setLines(measureLines(text, lo, availableWidth)[1]);
            }
        }
        //fix height
        if (!skipHeightFix)
            fitHeightToText(maxHeight);
    }

    public boolean getFixSizeToBackground() {
        return this.fixSizeToBackground;
    }
    /***
     * @return true if force text to bounds is active
     */
    public boolean getForceTextFit() {
        return this.forceTextFit;
    }

    public String getTag2() {
        return tag;
    }

    /***
     * called when preparing to show the view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so getMeasuredHeight holds the natural text height. The width comes
        // from the spec size whatever its mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (fixSizeToBackground || forceTextFit || fitMultiLine) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = this.getMeasuredHeight();

            if (fixSizeToBackground) {
                if (backgroundWidth > 0 && backgroundHeight > 0) {
                    parentWidth = backgroundWidth;
                    parentHeight = backgroundHeight;
                }
            }
            if (forceTextFit || fitMultiLine) {
                // The fit runs in every measure pass, against these bounds.
                fitTextToBounds(getText().toString(), parentWidth, parentHeight);
            }
            // Applied whenever any of the three flags is set. For example, an AT_MOST spec of 1080
            // px gives a measured width of 1080 even for short text.
            setMeasuredDimension(parentWidth, parentHeight);

        }
    }

    /***
     * called when view size is changed
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The background size replaces the new size before super sees it, so both the base class
        // and the fit work with it.
        if (fixSizeToBackground) {
            if (backgroundWidth > 0 && backgroundHeight > 0) {
                w = backgroundWidth;
                h = backgroundHeight;
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);

        // A refit only runs on a real change of size.
        if (w != oldw || h != oldh) {
            if (forceTextFit || fitMultiLine) {
                fitTextToBounds(getText().toString(), w, h);
            }
        }
    }

    /***
     * called when text is changed
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // This uses the view's current size. Before layout that is 0 by 0, and the fit returns at
        // its guard. While TextView's own constructor runs, the flags are still false, so no fit
        // happens from here.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (forceTextFit || fitMultiLine) {
            fitTextToBounds(text.toString(), getWidth(), getHeight());
        }
    }

    /***
     * called when user touches the view
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressing shrinks the text to 90% of the current fitted size. Release, cancel or outside
        // restores that fitted size and the normal color. When no fit has run yet, currentTextSize
        // is 0 and the original size is used.
        if (shrinkOnTouch && this.isEnabled()) {
            try {
                if (currentTextSize == 0) {
                    currentTextSize = originalTextSize;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (currentTextSize * 0.9));
                    if (pressedColor != null) {
                        setTextColor(pressedColor);
                    }
                    pressed = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
                    setTextColor(normalTextColor);
                    pressed = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The event always reaches the base class, so clicks and its return value are kept.
        return super.onTouchEvent(event);
    }

    /**
     * Keeps the background size in step for onMeasure and onSizeChanged. The new size takes effect
     * at the next measure or size change.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        if (fixSizeToBackground) {
            backgroundHeight = background != null ? background.getIntrinsicHeight() : 0;
            backgroundWidth = background != null ? background.getIntrinsicWidth() : 0;
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if(fixSizeToBackground) {
            backgroundHeight = background != null ? background.getIntrinsicHeight() : 0;
            backgroundWidth = background != null ? background.getIntrinsicWidth() : 0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling restores normalTextColor; disabling changes the color only when disabledColor
        // is set.
        super.setEnabled(enabled);
        if (enabled) {
            this.setTextColor(normalTextColor);
        } else {
            if (disabledColor != null) {
                this.setTextColor(disabledColor);
            }
        }
    }

    /***
     * set true to force fixed size of the view according to the background
     * @param fix true to force
     */
    public void setFixSizeToBackground(boolean fix){
        // Only the flag changes; it is read at the next measure or size change.
        fixSizeToBackground = fix;
    }

    /***
     * set true to force text to bound on the view
     * @param force true for force
     */
    public void setForceTextFit(boolean force) {
        // No refit happens here; the next measure, size change or text change applies it.
        forceTextFit = force;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * The size is in px. A new upper bound triggers a fit at once, which does nothing before the
     * view has a size.
     */
    public void setOriginalTextSize(float size) {
        originalTextSize = size;
        fitTextToBounds(getText().toString(), getWidth(), getHeight());
    }

    public void setTag2(String tag) {
        this.tag = tag;
    }

    /***
     * @param text text to measure the textview according to
     * @param size size of the text in pixels
     * @param width width to fit the text in
     *
     * @return measured dimensions of the text view
     * @return [0] = height, [1] = lines
     */
    public int[] measureLines(String text, float size, int width) {
        // Simulates word wrap on a copy of the paint. For each hard line, breakText gives how many
        // characters fit in width. A break in mid-line moves back to just after the chunk's last
        // space, unless the chunk has no space or already ends on one. Example: if "hello world"
        // fits 8 characters, the chunk "hello wo" has its last space at 5, so index becomes 6, the
        // row is "hello ", and "world" starts the next row.
        int[] res = new int[2];
        TextPaint textPaint = new TextPaint();
        textPaint.set(this.getPaint());
        textPaint.setTextSize(size);

        int start = 0;
        int linesCount = 0;
        int index = 0;

        // The limit -1 keeps trailing empty lines, and an empty line still takes a row.
        String[] lines = text.split("\n", -1);

        for(String line:lines) {
            start = 0;
            if (line.length() == 0) {
                linesCount++;
            }
            while (start < line.length()) {
                index = textPaint.breakText(line, start, line.length(), true, width, null);
                // When not even one character fits, the rest of the line becomes one row, which
                // keeps the loop moving forward.
                if(index == 0){
                    index = line.length();
                }
                if (start + index < line.length()) {
                    final String tmp = line.substring(start, start + index);
                    final int pos = tmp.lastIndexOf(" ") + 1;

                    if (pos < tmp.length() && pos > 0) {
                        index -= tmp.length() - pos;
                    }
                }

                start = start + index;
                linesCount++;
            }
        }
        //last lineCount have no extra space so calculate it independently
        res[1] = linesCount;
        // Every row but the last takes one line pitch (ascent to descent, times the multiplier,
        // plus the extra), and the last row the full line height (font top to bottom), as the
        // single-line fit measures it. Example: 3 rows of 24 px pitch and 28 px height with
        // multiplier 1 and extra 0 give 2 * 24 + 28 = 76 px, plus padding.
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        double extraSpaces = ((double) linesCount - 1) * ((fm.descent - fm.ascent) * getLineSpacingMultiplier() + getLineSpacingExtra());
        res[0] = (int) (Math.floor(getPaddingTop() + getPaddingBottom() + extraSpaces + (fm.bottom - fm.top)));

        return res;
    }
}
