/*
 * FrameLayout that paints the insetForeground drawable over the edge strips covered by system
 * window insets, such as the area behind a status bar. fitSystemWindows stores the insets and
 * turns drawing on when a drawable exists, and draw then paints four strips over the children.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;

	private Rect insets;
	private Rect tempRect = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context p_ctx, AttributeSet p_attrs) {
		super(p_ctx, p_attrs);
		initAttributes(p_ctx, p_attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context p_ctx, AttributeSet p_attrs, int p_def_style_attr) {
		super(p_ctx, p_attrs, p_def_style_attr);
		initAttributes(p_ctx, p_attrs, p_def_style_attr);
	}

	/**
	 * The drawable is read once; drawing stays off until fitSystemWindows supplies insets.
	 */
	private void initAttributes(Context p_ctx, AttributeSet p_attrs, int p_def_style_attr) {
		TypedArray l_attrs = p_ctx.obtainStyledAttributes(p_attrs,
			R.styleable.ScrimInsetsFrameLayout, p_def_style_attr, 0);
		if (l_attrs == null) {
			return;
		}
		scrimDrawable = l_attrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		l_attrs.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas p_canvas) {
		super.draw(p_canvas);
		int l_width = getWidth();
		int l_height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int l_save_count = p_canvas.save();
			// Translating by the scroll offset keeps the strips on the visible edges when the
			// content is scrolled.
			p_canvas.translate(getScrollX(), getScrollY());
			// top
			tempRect.set(0, 0, l_width, insets.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(p_canvas);
			// bottom
			tempRect.set(0, l_height - insets.bottom, l_width, l_height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(p_canvas);
			// left
			tempRect.set(0, insets.top, insets.left, l_height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(p_canvas);
			// right
			tempRect.set(l_width - insets.right, insets.top, l_width,
				l_height - insets.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(p_canvas);
			// restore save count
			p_canvas.restoreToCount(l_save_count);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect p_rect) {
		// called by Android framework
		insets = new Rect(p_rect);
		// WillNotDraw improves efficiency if no scrim drawable is set
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so child views do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		// call superclass
		super.onAttachedToWindow();
		// set callback for scrim drawable
		if (scrimDrawable != null) {
			// The callback lets a changing drawable request redraws of this view; it is cleared on
			// detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// call superclass
		super.onDetachedFromWindow();
		// remove callback for scrim drawable
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback p_insets_callback) {
		// The callback is only stored, and InsetsCallback declares no methods.
		insetsCallback = p_insets_callback;
	}

	public interface InsetsCallback {
	}
}
