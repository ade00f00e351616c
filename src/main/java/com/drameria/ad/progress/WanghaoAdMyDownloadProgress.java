/*
 * A ProgressBar that also draws its progress as a whole-number percentage, in black anti-aliased
 * 20-pixel text centered on the bar. setProgress recomputes the label before delegating to the
 * base class, and onDraw paints that label over whatever the base class drew.
 */
package com.drameria.ad.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WanghaoAdMyDownloadProgress extends ProgressBar {

    String text;
    Paint mPaint;

    public WanghaoAdMyDownloadProgress(Context context) {
        super(context);
        initText();
    }

    public WanghaoAdMyDownloadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    public WanghaoAdMyDownloadProgress(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initText();
    }

    private void initText(){
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.BLACK);
        this.mPaint.setTextSize(20f);
        this.mPaint.setStrokeWidth(10f);
        this.mPaint.setAntiAlias(true);
    }

    private void setText(){
        setText(this.getProgress());
    }

    private void setText(int progress){
        // Integer division truncates: progress 37 with max 200 gives 3700 / 200 = 18, shown as
        // "18%". A max of 0 makes this division throw.
        int percent = (progress * 100) / this.getMax();
        this.text = String.valueOf(percent) + "%";
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        
        // Text bounds are measured from the baseline origin, so subtracting their center centers
        // the glyphs: width 200 with bounds left 1 and right 41 gives x = 100 - 21 = 79.
        int x = (getWidth() / 2) - rect.centerX();
        int y = (getHeight() / 2) - rect.centerY();
        canvas.drawText(this.text, x, y, this.mPaint);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The label is updated before the base call, so the redraw that follows already shows the
        // new percentage.
        setText(progress);
        super.setProgress(progress);

    }
}
