/*
 * Draws a ProgressBar with its percentage painted over it in smaller black text, 10 pixels with a
 * 5-pixel stroke. Each setProgress call rebuilds the label string, and each onDraw measures it and
 * paints it centered.
 */
package com.drameria.ad.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WanghaoAdMyProgress extends ProgressBar {

    String text;
    Paint mPaint;

    public WanghaoAdMyProgress(Context context) {
        super(context);
        initText();
    }

    public WanghaoAdMyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public WanghaoAdMyProgress(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initText();
    }

    private void initText(){
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.BLACK);
        this.mPaint.setTextSize(10f);
        this.mPaint.setStrokeWidth(5f);
        this.mPaint.setAntiAlias(true);
    }

    private void setText(){
        setText(this.getProgress());
    }

    private void setText(int progress){
        // Truncating integer division: progress 2 with max 3 gives 200 / 3 = 66, shown as "66%". A
        // max of 0 throws here.
        int percent = (progress * 100) / this.getMax();
        this.text = String.valueOf(percent) + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        
        int x = (getWidth() / 2) - rect.centerX();
        // Text bounds lie above the baseline, so centerY is negative: height 40 with bounds top
        // -14 and bottom 0 gives y = 20 + 7 = 27. The baseline sits below the middle so the glyphs
        // appear vertically centered.
        int y = (getHeight() / 2) - rect.centerY();
        canvas.drawText(this.text, x, y, this.mPaint);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The text must be refreshed first so the repaint triggered by the base class draws the
        // new value rather than the previous one.
        setText(progress);
        super.setProgress(progress);

    }
}
