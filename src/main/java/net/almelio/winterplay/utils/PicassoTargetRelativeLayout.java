package net.almelio.winterplay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.a.a.ad;
import com.a.a.u;

public class PicassoTargetRelativeLayout extends RelativeLayout implements ad {
	/**
	 * Stays 0 until setFailureResourceId is called, and a() passes it on unchanged.
	 */
	private int failureResourceId;
	
	public PicassoTargetRelativeLayout(Context context) {
		super(context);
	}
	
	public PicassoTargetRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PicassoTargetRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * called when loading fails.  Loads the resource specified by
	 * setFailureResourceId into this view instead.
	 */
	@Override
	public final void a() {
		u.a(getContext()).a(failureResourceId).a(this);
		
	}

	/*
	 * called when the bitmap has loaded.  Shows it as the background of
	 * the view.
	 */
	@Override
	public final void a(Bitmap bitmap) {
		Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);		
		// Replaces any earlier background. The bitmap is wrapped with this view's resources, so
		// density scaling follows them.
		setBackground(bitmapDrawable);
	}

	/**
	 * Call this before a() can run, or a() will pass the default 0.
	 */
	public void setFailureResourceId(int failureResourceId) {
		this.failureResourceId = failureResourceId;
	}
}
