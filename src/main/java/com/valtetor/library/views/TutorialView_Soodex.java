package com.valtetor.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dimmed layer over the screen with a clear circle around the thing a tutorial step points at.
 * It draws nothing until the circle is placed.
 */
public class TutorialView_Soodex extends View {
    private final Paint dimPaint = new Paint();
    private final Path hole = new Path();
    private float radius = 0;
    private float centerX, centerY;
    /**
     * Set only by setCenter, so setRadius alone never shows the layer.
     */
    private boolean placed = false;

    public TutorialView_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 170 of 255: the screen stays visible under the dimming.
        dimPaint.setColor(Color.argb(170, 0, 0, 0));
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    // places the circle and shows the layer
    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
        placed = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!placed) return;
        // Rebuilt on every draw so the shapes never pile up in the path.
        hole.reset();
        // With EVEN_ODD the area covered by both rectangle and circle is left unfilled, which cuts
        // the hole. A radius of 0 dims the whole view.
        hole.setFillType(Path.FillType.EVEN_ODD);
        hole.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        hole.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.drawPath(hole, dimPaint);
    }
}
