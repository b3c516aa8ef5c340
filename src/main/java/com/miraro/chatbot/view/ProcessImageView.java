package com.miraro.chatbot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of a message being uploaded. Below 101 the part not yet uploaded is dimmed and the
 * percentage is drawn in the middle; 101 means finished and shows the plain image.
 */
public class ProcessImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int progress = 0;

    public ProcessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Safe to call from any thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int p = progress;
        if (p > 100) {
            return;
        }
        if (p < 0) {
            p = 0;
        }
        int w = getWidth();
        int h = getHeight();
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, w, h * (100 - p) / 100f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(p + "%", w / 2f, (h - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
