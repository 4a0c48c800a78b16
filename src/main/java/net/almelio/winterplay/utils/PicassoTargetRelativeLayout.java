package net.almelio.winterplay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoTargetRelativeLayout extends RelativeLayout implements Target {
	/**
	 * Stays 0 until setFailureResourceId is called, and onBitmapFailed passes it on unchanged.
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
	public final void onBitmapFailed(Drawable errorDrawable) {
		Picasso.with(getContext()).load(failureResourceId).into(this);
		
	}

	/*
	 * called when the bitmap has loaded.  Shows it as the background of
	 * the view.
	 */
	@Override
	public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);		
		// Replaces any earlier background. The bitmap is wrapped with this view's resources, so
		// density scaling follows them.
		setBackground(bitmapDrawable);
	}

	@Override
	public final void onPrepareLoad(Drawable placeHolderDrawable) {
	}

	/**
	 * Call this before onBitmapFailed can run, or it will pass the default 0.
	 */
	public void setFailureResourceId(int failureResourceId) {
		this.failureResourceId = failureResourceId;
	}
}
