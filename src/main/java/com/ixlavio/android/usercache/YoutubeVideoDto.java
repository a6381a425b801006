package com.ixlavio.android.usercache;

import com.ixlavio.android.Youtube.VideoInfo3;

public class YoutubeVideoDto extends VideoInfo3 {

	/*
	 * Simple DTO object. The video information is contained within the
	 * VideoInfo3 class; this class adds the information about which user
	 * the video is associated with.
	 */

    public Integer Oid;
    public Integer UserId;
    

    public static YoutubeVideoDto generateDTO(int userId, VideoInfo3 vi3) {
        YoutubeVideoDto vi = new YoutubeVideoDto();

	    vi.UserId = userId;

	    vi.Count = vi3.Count;
	    vi.DateTime = vi3.DateTime;
	    vi.ThumbnailURL = vi3.ThumbnailURL;
	    vi.ChannelId = vi3.ChannelId;
	    vi.VideoId = vi3.VideoId;
	    vi.Title = vi3.Title;

        return vi;
    }

   
}
