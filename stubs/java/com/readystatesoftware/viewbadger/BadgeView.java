// Stands in for the viewbadger library (com.readystatesoftware.viewbadger), which no registry serves: a small count view over its target.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	/** Wraps the target in a frame in its parent's place and lays this hidden badge over its top right corner. */
	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		setPadding(6, 0, 6, 0);
		GradientDrawable round = new GradientDrawable();
		round.setColor(Color.RED);
		round.setCornerRadius(16);
		setBackground(round);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		FrameLayout frame = new FrameLayout(context);
		frame.setLayoutParams(target.getLayoutParams());
		parent.removeView(target);
		parent.addView(frame, index);
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
