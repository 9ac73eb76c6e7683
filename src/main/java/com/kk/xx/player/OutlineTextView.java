/*
 * Draws text with an outline by laying out the same text twice on each draw, centered across the
 * view's width. The first pass uses a stroke paint in the shadow color, and the second uses a fill
 * paint in the text color. The overridden setters copy size, typeface, color and shadow settings
 * into fields and rebuild both paints through initPaints, so the paints follow only changes made
 * through these methods. Measuring wraps the text with the stroke paint and sizes the view to one
 * line height per wrapped line, plus room for the stroke.
 */
package com.kk.xx.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView
{
	private TextPaint fillPaint;
	private TextPaint strokePaint;
	private String text;
	private int ascent;
	private float lineSpacingExtra;
	private float lineSpacingMultiplier = 1f;
	private boolean includePad;
	/**
	 * Taken from the shadow radius. Until setShadowLayer is called it stays 0, as does
	 * strokeColor, and a color of 0 is fully transparent.
	 */
	private float strokeWidth;
	private int strokeColor;
	private int textColor;

	/**
	 * Rebuilds both paints from the current text size, typeface and stored colors. The paints are
	 * never adjusted in place, so every setter that changes one of these inputs must call this
	 * afterwards.
	 */
	private void initPaints()
	{
		fillPaint = new TextPaint();
		fillPaint.setAntiAlias(true);
		fillPaint.setTextSize(getTextSize());
		fillPaint.setColor(textColor);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setTypeface(getTypeface());

		strokePaint = new TextPaint();
		strokePaint.setAntiAlias(true);
		strokePaint.setTextSize(getTextSize());
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTypeface(getTypeface());
		strokePaint.setStrokeWidth(strokeWidth);
	}

	public void setText(String text)
	{
		super.setText(text);
		// Kept as a plain String; measureWidth measures getText(), which every setter fills.
		this.text = text.toString();
		requestLayout();
		invalidate();
	}

	@Override
	public void setTextSize(float size)
	{
		super.setTextSize(size);
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	public void setTextColor(int color)
	{
		super.setTextColor(color);
		this.textColor = color;
		invalidate();
		initPaints();
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color)
	{
		super.setShadowLayer(radius, dx, dy, color);
		// The shadow radius becomes the outline width and the shadow color becomes the outline
		// color. dx and dy reach only the superclass.
		this.strokeWidth = radius;
		this.strokeColor = color;
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		super.setTypeface(tf, style);
		requestLayout();
		invalidate();
		initPaints();
	}
	
	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
		requestLayout();
		invalidate();
		initPaints();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
		// The stroke layout is drawn first so that the fill pass covers the inner half of the
		// outline and only the outer edge stays visible.
		StaticLayout textLayout = new StaticLayout(getText(), strokePaint, getWidth(), alignment,
				lineSpacingMultiplier, lineSpacingExtra, includePad);
		textLayout.draw(canvas);
		textLayout = new StaticLayout(getText(), fillPaint, getWidth(), alignment, lineSpacingMultiplier,
				lineSpacingExtra, includePad);
		textLayout.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		StaticLayout textLayout = new StaticLayout(getText(), strokePaint, measureWidth(widthMeasureSpec),
				Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, includePad);
		// The stroke extends on both sides of each glyph edge. For example, a strokeWidth of 3
		// gives 3 * 2 + 1 = 7 extra pixels in each dimension.
		int strokePadding = (int) (strokeWidth * 2 + 1);
		// Height is one line's height times the wrapped line count, e.g. a 40 px line over 3 lines
		// gives 120 plus the stroke padding. Both are then kept within the parent's spec.
		setMeasuredDimension(resolveSize(measureWidth(widthMeasureSpec) + strokePadding, widthMeasureSpec),
				resolveSize(measureHeight(heightMeasureSpec) * textLayout.getLineCount() + strokePadding,
						heightMeasureSpec));
	}

	private int measureWidth(final int measureSpec)
	{
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		} else
		{
			// Without an exact size, the width is the unwrapped text measured with the stroke
			// paint plus horizontal padding. Under AT_MOST this is capped at the parent's limit.
			result = (int) strokePaint.measureText(getText().toString()) + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureHeight(final int measureSpec)
	{
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		// ascent() is negative, so -ascent + descent is one line's height. For example, an ascent
		// of -30 and a descent of 8 give 38 plus vertical padding.
		ascent = (int) strokePaint.ascent();

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		} else
		{
			result = (int) (-ascent + strokePaint.descent()) + getPaddingTop() + getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	public OutlineTextView(Context context)
	{
		super(context);
		// Starts the fill color from whatever color the superclass already holds, so the first
		// initPaints uses it. The stroke color stays 0 until setShadowLayer is called.
		textColor = getCurrentTextColor();
		initPaints();
	}

	public OutlineTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textColor = getCurrentTextColor();
		initPaints();
	}
}
