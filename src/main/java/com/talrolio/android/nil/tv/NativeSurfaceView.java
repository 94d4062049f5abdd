/*
 * Holds the one Surface and picture size that the native decoder and CMPlayer share, in static
 * fields. Any instance's holder callbacks keep the shared surface current.
 */
package com.talrolio.android.nil.tv;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface CMPlayer's native decoder draws the video on. The decoder takes the surface from
 * getSurface() and reports the stream's picture size through setVideoSize() once it knows it;
 * the player reads that size back with getVideoWidth()/getVideoHeight().
 */
public class NativeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static int videoWidth = 0;
	private static int videoHeight = 0;
	/**
	 * Static, so it is the surface of whichever view last created or changed one.
	 */
	private static Surface surface = null;

	public SurfaceHolder holder;

	public NativeSurfaceView(Context context) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
	}

	/** Called by the native decoder with the opened stream's picture size. */
	public static void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public static int getVideoWidth() {
		return videoWidth;
	}

	public static int getVideoHeight() {
		return videoHeight;
	}

	/** The surface to draw on, or null while no NativeSurfaceView has one. */
	public static Surface getSurface() {
		return surface;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder.getSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surface = holder.getSurface();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared only when it is this holder's surface, so destroying an older view keeps a newer
		// view's surface.
		if (surface == holder.getSurface())
			surface = null;
	}
}
