/*
 * Paints three bars of random height in a chosen colour and keeps repainting itself, because each
 * draw posts the next invalidate 150 ms later.
 */
package com.norvetro.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bars of random height on the playing row, redrawn while shown.
 */
public class MusicVisualizer extends View {

    private static final int BARS = 3;
    private static final long FRAME_DELAY = 150;

    private final Random random = new Random();
    private final Paint paint = new Paint();

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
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
            // Bars sit in every other slot: with width 50 a slot is 10, so the bars cover 0-10,
            // 20-30 and 40-50.
            float left = i * barWidth * 2;
            // The top falls within the upper 80% of the height, so every bar is at least a fifth
            // of the height tall.
            float top = height * random.nextFloat() * 0.8f;
            canvas.drawRect(left, top, left + barWidth, height, paint);
        }
        // Posting from onDraw is what animates the bars; without it they would freeze after one
        // frame.
        postInvalidateDelayed(FRAME_DELAY);
    }
}
