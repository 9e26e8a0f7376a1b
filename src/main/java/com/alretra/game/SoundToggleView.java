/*
 * Draws a black screen asking whether to turn sound on, with 是 and 否 at a third and two thirds of
 * the width, on the line two thirds down. Until choiceShown is set both words are white; after
 * that, yesHighlighted decides which of the two is red. Painting only reads these two
 * package-level flags; nothing in this class changes them.
 */
package com.alretra.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class SoundToggleView extends View {
	private int width = 0;
	private int height = 0;
	boolean yesHighlighted = false;
	boolean choiceShown = false;
	private Paint textPaint = new Paint();

	public SoundToggleView(Context context, final int width, final int height) {

		super(context);
		this.width = width;
		this.height = height;

	}

	@Override
	public final void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		textPaint.setTextSize(20f);
		textPaint.setColor(Color.WHITE);
		float len = textPaint.measureText("是否打开音效?");
		// The question is centred by its measured width. E.g. width 480 and text 120 px wide start
		// it at x 180, with its baseline an eighth of the way down.
		canvas.drawText("是否打开音效?", width / 2 - len / 2, height / 8, textPaint);

		if (choiceShown) {
			if (yesHighlighted) {
				textPaint.setColor(Color.RED);
				canvas.drawText("是", width / 3, height / 3 * 2, textPaint);

				textPaint.setColor(Color.WHITE);
				canvas.drawText("否", width / 3 * 2, height / 3 * 2, textPaint);

			} else {
				textPaint.setColor(Color.WHITE);
				canvas.drawText("是", width / 3, height / 3 * 2, textPaint);

				textPaint.setColor(Color.RED);
				canvas.drawText("否", width / 3 * 2, height / 3 * 2, textPaint);
			}

		} else {
			textPaint.setColor(Color.WHITE);
			canvas.drawText("是", width / 3, height / 3 * 2, textPaint);
			canvas.drawText("否", width / 3 * 2, height / 3 * 2, textPaint);

		}

	}

}
