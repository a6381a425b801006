/*
 * Chooses the video renderer classes to build and the render mode to draw with. A single static
 * flag, useGLES2, sends each factory method either to the GLES2 classes or to the older
 * VideoPlayback and VideoCapture classes. GetVideoRenderMode picks a mode constant from the type
 * of activity it is given.
 */
package com.ixlavio.android.video;

import android.content.Context;

import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.OncamDropinTransparentActivity;

public class VideoRenderFactory
{
	public static final int VIDEO_RENDER_DEFAULT = 0;
	public static final int VIDEO_RENDER_FULL_QUAD = 1;
	public static final int VIDEO_RENDER_SINGLE_BUBBLE = 2;
	public static final int VIDEO_RENDER_MULTI_BUBBLE = 3;
	
	/**
	 * This field is private and nothing in this class assigns it again, so every factory method
	 * takes its GLES2 branch.
	 */
	private static boolean useGLES2 = true;
	
	public static boolean IsUsingGles2()
	{ return useGLES2; }
	
	/**
	 * A null or unknown context falls back to VIDEO_RENDER_FULL_QUAD. For example, a dropin
	 * activity that is one-to-one and in host mode gets SINGLE_BUBBLE, and any other dropin state
	 * gets MULTI_BUBBLE.
	 */
	public static int GetVideoRenderMode(Object context)
	{
		int gles2RenderMode = VIDEO_RENDER_FULL_QUAD;
		if(context != null)
		{
			if(context instanceof OncamLiveChat)
			{
				gles2RenderMode = VIDEO_RENDER_FULL_QUAD;
			}
			else if(context instanceof OncamDropinTransparentActivity)
			{
				OncamDropinTransparentActivity dropinContext = (OncamDropinTransparentActivity)context;
				if(dropinContext.isOneToOne() && dropinContext.hostMode)
				{ gles2RenderMode = VIDEO_RENDER_SINGLE_BUBBLE; }
				else
				{ gles2RenderMode = VIDEO_RENDER_MULTI_BUBBLE; }
			}
		}
		return gles2RenderMode;
	}

	public static BaseVideoPlayback createVideoPlayback(Context context)
	{
		if(useGLES2 == false)
		{
			return new VideoPlayback(context);
		}
		else
		{
			return new GLES2VideoPlaybackWithTouch(context);
		}
	}
	
	public static BaseVideoCapture createVideoCapture(Context context, boolean front)
	{
		if(useGLES2 == false)
		{
			return new VideoCapture(context, front);
		}
		else
		{
			return new GLES2VideoCapture(context, front);
		}
	}
	
	public static BaseVideoCapture createVideoCapture(Context context, boolean front, boolean isPublicCall)
	{
		if(useGLES2 == false)
		{
			return new VideoCapture(context, front, isPublicCall);
		}
		else
		{
			return new GLES2VideoCapture(context, front, isPublicCall);
		}
	}
	
	/**
	 * Without GLES2 this returns a plain capture object with no combined playback.
	 */
	public static BaseVideoCapture createVideoCaptureAndPlayback(Context context, boolean front)
	{
		if(useGLES2 == false)
		{
			return new VideoCapture(context, front);
		}
		else
		{
			return new GLES2VideoCaptureAndPlayback(context, front);
		}
	}
}
