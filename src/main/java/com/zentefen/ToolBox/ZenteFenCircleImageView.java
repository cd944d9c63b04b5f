/*
 * An ImageView that spins its image about its centre in 15-degree steps, one full turn per second,
 * repeating until stopped. The animation is built once per view and is attached or detached by the
 * start and stop methods.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class ZenteFenCircleImageView extends ImageView {

	private ZenteFenCircleImageView.CircleAnimation mAnimation;

	public ZenteFenCircleImageView(Context context) {
		super(context);
		initialize();
	}

	public ZenteFenCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZenteFenCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		mAnimation = new ZenteFenCircleImageView.CircleAnimation();
		mAnimation.setDuration(1000);
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
	}

	public void startAnimation() {
		this.setAnimation(mAnimation);
	}

	/**
	 * reset clears the animation's progress, so a later start begins again from zero degrees.
	 */
	public void stopAnimation() {
		this.setAnimation(null);
		mAnimation.reset();
	}

	private static class CircleAnimation extends Animation {

		private static final int DEGREES_PER_FRAME = 15;
		private static final int FRAMES_PER_ROUND = 24;
		/**
		 * 24 steps of 15 degrees make exactly 360, so each step covers 1/24 of the one-second
		 * cycle.
		 */
		private static final float NORMALIZED_TIME_PER_FRAME = 1f / FRAMES_PER_ROUND;

		private float mPivotX;
		private float mPivotY;

		public CircleAnimation() {
			super();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			// Truncating to a whole step makes the image tick rather than turn smoothly: at time
			// 0.5, 0.5 / (1/24) = 12 steps, which gives 180 degrees.
			transformation.getMatrix().setRotate((int)(interpolatedTime / NORMALIZED_TIME_PER_FRAME) * DEGREES_PER_FRAME, mPivotX, mPivotY);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// RELATIVE_TO_SELF with 0.5 resolves to half the view's own size, so the pivot is its
			// centre; a width of 48 gives 24.
			mPivotX = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, width, parentWidth);
			mPivotY = resolveSize(Animation.RELATIVE_TO_SELF, 0.5f, height, parentHeight);
		}
		
	}	
	
}
