/*
 * Draws a centred percentage text over the standard horizontal bar each time the bar draws.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar that shows its progress as a percentage. */
public class PercentageProgressBar extends ProgressBar {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PercentageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer maths truncates: progress 37 of max 200 gives 3700 / 200 = 18%.
		String text = getProgress() * 100 / getMax() + "%";
		// ascent is negative, so with height 40, ascent -13 and descent 3 the baseline is (40 + 13
		// - 3) / 2 = 25, which centres the text vertically.
		canvas.drawText(text, (getWidth() - mPaint.measureText(text)) / 2,
				(getHeight() - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
	}
}
