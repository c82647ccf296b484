/*
 * Reads the text, colour, size and angle from XML attributes when the view is made, and setText
 * re-runs measuring and drawing. onMeasure and onDraw share the paint and the angle: the measured
 * box holds the rotated text, and onDraw centres the text on the content centre before rotating
 * it.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garnelix.endlesscatalog.R;

/**
 * A one-line label drawn rotated by "degrees" about its centre (-90 by default, reading upwards).
 * It measures to the bounding box of the rotated text.
 */
public class VerticalLabelView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private float degrees;

	public VerticalLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalLabelView);
		String value = a.getString(R.styleable.VerticalLabelView_text);
		if (value != null) {
			text = value;
		}
		paint.setColor(a.getColor(R.styleable.VerticalLabelView_textColor, Color.BLACK));
		// Without the attribute the size is 15sp, converted to pixels with the display metrics.
		paint.setTextSize(a.getDimension(R.styleable.VerticalLabelView_textSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics())));
		degrees = a.getFloat(R.styleable.VerticalLabelView_degrees, -90f);
		a.recycle();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		// A new text changes the measured box, so a layout pass is requested; invalidate alone
		// would redraw inside the old size.
		requestLayout();
		invalidate();
	}

	private float textHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is the bounding box of a w by h rectangle turned by the angle: at -90, cos is about
		// 0 and sin is 1, so text 100 wide and 20 high measures about 20 wide and 100 high before
		// padding.
		double rad = Math.toRadians(degrees);
		double cos = Math.abs(Math.cos(rad));
		double sin = Math.abs(Math.sin(rad));
		float w = paint.measureText(text);
		float h = textHeight();
		int width = (int) Math.ceil(w * cos + h * sin) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(w * sin + h * cos) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.save();
		canvas.translate(cx, cy);
		canvas.rotate(degrees);
		// An x of -w/2 centres the text horizontally on the origin, and a y of -(ascent+descent)/2
		// centres the glyphs vertically; for example, ascent -14 and descent 4 give a baseline at
		// y 5.
		canvas.drawText(text, -paint.measureText(text) / 2f, -(fm.ascent + fm.descent) / 2f, paint);
		canvas.restore();
	}
}
