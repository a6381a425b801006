package com.ixlavio.android.Youtube;

import com.google.api.client.util.DateTime;

import java.math.BigInteger;

public class VideoInfo3 
{

   	public String VideoId;					// the video identification code
   	public String Title;					// the video title
	public String ChannelId;	
	public String ThumbnailURL;		// Web address of the video thumbnail
	public DateTime DateTime;// the date and time the video was posted
	/**
	 * View count, or zero when statistics were not fetched.
	 */
	public BigInteger Count;
	

}
