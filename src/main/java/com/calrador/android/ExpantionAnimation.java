/*
 * Animates a parent ViewGroup's layout height linearly from fromHeight to toHeight over 300 ms,
 * acting as its own listener. The constructor sets the parent's height to fromHeight and requests
 * layout right away, so the starting size is applied before the first frame. On the final frame
 * the height switches to WRAP_CONTENT, and in MODE_SHRINK the child is hidden. After the animation
 * ends, the child can be removed from the parent after a short delay if
 * removeViewAtCompletion(true) was called.
 */
package com.calrador.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ExpantionAnimation extends Animation implements  Animation.AnimationListener{
	ViewGroup  parent;
	int fromHeight;
	int toHeight;	

	public final static int MODE_EXPAND=1;
	public final static int MODE_SHRINK=2;
	
	int mode;

	View child;
	
	boolean removeViewAtCompletion;
	
	/**
	 * Set by onAnimationEnd and cleared by onAnimationStart; while it is true, applyTransformation
	 * leaves the layout untouched.
	 */
	private boolean isAnimationEnded;
	
	public ExpantionAnimation(ViewGroup   parent,View child ,int fromHeight, int toHeight,int mode) {
		this.parent=parent;
		this.child=child;
		this.fromHeight=fromHeight;
		this.toHeight=toHeight;
		this.mode=mode;
		ViewGroup.LayoutParams lp = this.parent.getLayoutParams();
		lp.height=fromHeight;				
		parent.requestLayout();
		setDuration(300);
		setInterpolator(new LinearInterpolator());
		setAnimationListener(this);
		
	}


	public void removeViewAtCompletion(boolean b){
		removeViewAtCompletion=b;
	}
	@Override
	protected void applyTransformation(float interpolatedTime,	Transformation t) {
		
		if(isAnimationEnded){
			return;
		}
		
		ViewGroup.LayoutParams lp = this.parent.getLayoutParams();
		// The cast truncates toward zero, so going from 0 to 200, a time of 0.5 gives 100 and a
		// time of 0.333 gives 66.
		int delta=(int)((toHeight-fromHeight)*interpolatedTime);  
		lp.height=fromHeight+delta;
		// On the last frame the computed height is replaced by WRAP_CONTENT, so the parent then
		// sizes itself to its content.
		if(interpolatedTime==1){			
			if(mode==MODE_SHRINK){
				child.setVisibility(View.GONE);
			}
			lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		this.parent.requestLayout();
		
	}



	@Override
	public void onAnimationEnd(Animation animation) {

		isAnimationEnded=true;
		if(removeViewAtCompletion){
			// The child is removed 30 ms later by a posted runnable rather than directly inside
			// this callback.
			parent.postDelayed(new Runnable() {

				@Override
				public void run() {
					parent.removeView(child);
					
				}
			}, 30);

		}
		
	}


	@Override
	public void onAnimationRepeat(Animation animation) {

	}


	@Override
	public void onAnimationStart(Animation animation) {
		isAnimationEnded=false;

	}
}
