/*
 * A full-screen popover that shows HTML content in a box with an arrow pointing at an anchor
 * rectangle. setParameters sizes the content and places the arrow and box from the anchor margins,
 * and onMeasure shrinks the content when it would not fit the available height. show and hide
 * animate in and out, fading the whole view on tablets, or fading the background while sliding the
 * content on phones; the animation field blocks a new show or hide until the current one ends.
 * Tapping the popover hides it.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.mycmecourse.R;
import com.ralnotor.troposphere.utils.Utils;

public class PopoverView extends RelativeLayout implements Animation.AnimationListener {
	private View popoverArrow;
	private HtmlView htmlView;
	private View backgroundView;
	private LinearLayout verticalParent;
	private LinearLayout htmlParent;

	/**
	 * Requested content size after dp-to-pixel conversion, kept so measuring can clamp the height
	 * and restore the width.
	 */
	private int paramWidth, paramHeight; // dimensions in pixels
	private int arrowWidth;

	/**
	 * Non-null while a show or hide animation runs; onAnimationEnd clears it.
	 */
	private Animation animation;
	private boolean hideOnAnimationEnd;

	public PopoverView(Context context) {
		super(context);
		init();
	}

	public PopoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PopoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		htmlView = findViewById(R.id.popover_html);
		htmlParent = findViewById(R.id.popower_html_parent);
		popoverArrow = findViewById(R.id.popower_arrow);
		// Taken from the layout width, so the arrow needs a fixed width there for placement maths
		// to work.
		arrowWidth = popoverArrow.getLayoutParams().width;
		backgroundView = findViewById(R.id.background);
		verticalParent = findViewById(R.id.vertical_parent); 
	}

	private void init(){
		setOnClickListener(v -> hide());
	}

	// width and height are given in dp
	public void setParameters(int width, int height, Rect margins) {
		paramWidth = Utils.dp2px(width);
		paramHeight = Utils.dp2px(height);

		this.setHtmlSize(paramWidth, paramHeight);

		int gravity = Gravity.RIGHT|Gravity.END;
		// When box plus arrow is wider than margins.right the box is aligned left instead, e.g.
		// 600 px plus a 40 px arrow against a 500 px margin gives left.
		if (paramWidth+arrowWidth>margins.right) {
			gravity = Gravity.LEFT|Gravity.START;
		}
		verticalParent.setGravity(gravity);

		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)popoverArrow.getLayoutParams();
		// Centres the arrow over the anchor: left 100, width 80, arrow 40 gives 100 + (80 - 40) /
		// 2 = 120.
		params.leftMargin = margins.left+((margins.width()-arrowWidth)>>1);
		popoverArrow.setLayoutParams(params);
	}

	private void setHtmlSize(int width, int height) {
		LinearLayout.LayoutParams htmlParams= (LinearLayout.LayoutParams)htmlParent.getLayoutParams();
		htmlParams.width = width;
		htmlParams.height = height;
		htmlParent.setLayoutParams(htmlParams);
	}

	public synchronized void hide(){
		if (animation!=null) {
			return;
		}

		if (this.getVisibility()!=VISIBLE) {
			return;
		}

		// Lets onAnimationEnd set the view GONE once the fade finishes.
		hideOnAnimationEnd = true;

		if (Utils.isTablet()){
			animation = LayoutAnimator.getFadeAnimation(1f, 0f);
			animation.setAnimationListener(this);

			startAnimation(animation);
			return;
		}

		animation = LayoutAnimator.getFadeAnimation(1f, 0f);
		Animation translateAnimation = LayoutAnimator.getTranslateAnimation(0f, 0f, 0f, -1f);
		verticalParent.startAnimation(translateAnimation);
		// Only the fade carries the listener, so the slide's end does not clear the guard or hide
		// the view.
		animation.setAnimationListener(this);

		backgroundView.startAnimation(animation);
	}

	public synchronized void show() {
		if (animation!=null) {
			return;
		}

		this.setVisibility(VISIBLE);
		// Cleared so the end of the show animation leaves the view visible.
		hideOnAnimationEnd = false;

		if (Utils.isTablet()) {
			animation = LayoutAnimator.getFadeAnimation(0f, 1f);
			animation.setAnimationListener(this);

			startAnimation(animation);
			return;
		}

		animation = LayoutAnimator.getFadeAnimation(0f, 1f);
		animation.setAnimationListener(this);
		backgroundView.startAnimation(animation);

		Animation translateAnimation = LayoutAnimator.getTranslateAnimation(0f, 0f, -1f, 0f);
		verticalParent.startAnimation(translateAnimation);
	}

	@Override
	public synchronized void onAnimationEnd(Animation anim) {
		animation = null;

		if (hideOnAnimationEnd) {
			this.setVisibility(GONE);
		}
	}

	public boolean isShowing() {
		return this.getVisibility() == VISIBLE;
	}

	@Override
	public void onAnimationStart(Animation anim) {

	}

	@Override
	public void onAnimationRepeat(Animation anim) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		checkContentHeight(heightMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Limits the content to the parent height minus the arrow and top padding, e.g. 1000 - 30 - 20
	 * = 950 for a requested 1200; layout parameters change only when the measured height differs
	 * from the result.
	 */
	private void checkContentHeight(int heightMeasureSpec) {
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int nonContentHeight = popoverArrow.getMeasuredHeight() + this.getPaddingTop();
		int htmlHeight = paramHeight;

		if (htmlHeight + nonContentHeight > parentHeight) {
			htmlHeight = parentHeight - nonContentHeight;
		}

		if (this.isHeightValid(htmlHeight)) {
			return;
		}

		setHtmlSize(paramWidth, htmlHeight);
	}

	private boolean isHeightValid(int height) {
		return htmlParent.getMeasuredHeight() == height;
	}

	public HtmlView getHtmlView() {
		return this.htmlView;
	}
}
