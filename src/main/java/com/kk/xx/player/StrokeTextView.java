/*
 * Draws outlined text by pairing the view with a hidden second TextView whose paint strokes
 * instead of fills. Text, text size, layout params, measurement and layout are copied to it, and
 * onDraw paints it first so the normal text sits on top of the outline.
 */
package com.kk.xx.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

public class StrokeTextView extends TextView{
	/**
	 * Never added to a parent; it exists only to be measured, laid out and drawn by this view.
	 */
	private TextView strokeView = null;
	public StrokeTextView(Context context) {
		super(context);
		strokeView = new TextView(context);
		initStroke();
	}
	public StrokeTextView(Context context,AttributeSet attr){
		super(context,attr);
		// It is built from the same attributes, so it starts with the same size, font and text as
		// this view.
		strokeView = new TextView(context,attr);
		initStroke();
	}
	public StrokeTextView(Context context,AttributeSet attr,int defStyleAttr){
		super(context,attr,defStyleAttr);
		strokeView = new TextView(context,attr,defStyleAttr);
		initStroke();
	}
	public void initStroke(){
		TextPaint paint = strokeView.getPaint();
		// The width is in pixels. Half of the stroke falls outside the glyphs, which forms the
		// visible outline.
		paint.setStrokeWidth(4);//轮廓宽度
		paint.setStyle(Paint.Style.STROKE);//空心
		strokeView.setTextColor(getResources().getColor(R.color.subtitle_stroke));  //轮廓颜色

		// Gravity is copied only once, so a later setGravity call does not reach the outline.
		strokeView.setGravity(getGravity());
	}
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Both overloads forward the size; otherwise the outline would stop matching the text.
		strokeView.setTextSize(unit, size);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		strokeView.setTextSize(size);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// A new text of the same height brings no re-measure, so the outline takes it here. The
		// super constructor sets the text before strokeView exists.
		if (strokeView != null) {
			strokeView.setText(getText());
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// The same params object is shared, so both views get identical size rules.
		strokeView.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The outline's text is synced here as well as in setText, so it matches before it is
		// measured.
		CharSequence strokeText=strokeView.getText();
	    if (strokeText==null || !strokeText.equals(getText())){
	    	strokeView.setText(getText());
	        postInvalidate();
	      }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // Measured with the same specs, so both views get equal sizes before layout.
	    strokeView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Placed at the same bounds this view received.
		strokeView.layout(left, top, right, bottom);

	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn first, so the fill text covers the inner half of the stroke.
		strokeView.draw(canvas);
		super.onDraw(canvas);
	}
}
