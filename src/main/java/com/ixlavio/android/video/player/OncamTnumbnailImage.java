package com.ixlavio.android.video.player;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A video frame handed up by the native player: RGBA pixels, four bytes each, row by row, and
 * the playback time in seconds it was taken at (seek frames only).
 */
public class OncamTnumbnailImage
{
	private final byte[] data;
	private final int width;
	private final int height;
	private float seekTime = 0;

	public OncamTnumbnailImage(byte[] data, int width, int height)
	{
		this.data = data;
		this.width = width;
		this.height = height;
	}

	public float getSeekTime()
	{
		return seekTime;
	}

	public void setSeekTime(float seekTime)
	{
		this.seekTime = seekTime;
	}

	/**
	 * Each call makes a new bitmap of the frame.
	 */
	public Bitmap toBitmap()
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, width * height * 4));
		return bitmap;
	}
}
