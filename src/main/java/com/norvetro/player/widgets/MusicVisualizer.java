package com.norvetro.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bars of changing height, drawn on the playing row. They move only while the view is
 * visible.
 */
public class MusicVisualizer extends View {

    private static final int BARS = 3;
    private static final long FRAME_DELAY = 150;

    private final Random random = new Random();
    private final Paint paint = new Paint();

    private final Runnable animateView = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Bars and the gaps between them share the width equally.
        float barWidth = width / (float) (BARS * 2 - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * barWidth * 2;
            float top = height * random.nextFloat() * 0.8f;
            canvas.drawRect(left, top, left + barWidth, height, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        removeCallbacks(animateView);
        if (isShown()) {
            post(animateView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(animateView);
        super.onDetachedFromWindow();
    }
}
