/*
 * Models a video-call message and serializes it as an XMPP message stanza with a stream element,
 * an optional group id and a metadata block. Scalar fields are set through plain setters with no
 * checks. Files and emoji entries accumulate in two sets through addFile and addEmojiinfo. toXML
 * reads all of this along with the namespace, id, addressing and extensions inherited from Packet,
 * while equals and hashCode work on a subset of the fields.
 */
package org.jivesoftware.smack.packet;

import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Represents XMPP messages of video-call
 *
 */
public class VideoMessage extends Packet {

	/**
	 * Together with mode 1 and subtype video, this default means a fresh message serializes with
	 * these values unless a setter changes them.
	 */
	private String streamName="media";
	private float len;
	private int mode=1;
	private Subtype subtype=Subtype.video;
	
	
	private long timestamp=0;
	private String language;

    private String groupid;
    
    private String deviceType;
    private String type;
    private String callId;
    private String hostId;
	
	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
	
	/**
	 * A set, so a duplicate file name is kept once, and the iteration order that toXML follows is
	 * not guaranteed to match insertion order.
	 */
	private final Set<String> files=new HashSet<String>();

	/**
	 * Duplicate entries collapse because Emojiinfo defines equals and hashCode on its emoji and
	 * center values.
	 */
	private final Set<Emojiinfo> emojiinfos=new HashSet<Emojiinfo>();

	private String text;
	private String center;
	
	private String filterinfor;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getStreamName() {
		return streamName;
	}

	public float getLen() {
		return len;
	}

	
	public int getMode() {
		return mode;
	}

	
	/**
	 * Returns the backing set itself, so changes a caller makes go straight into this message;
	 * getFiles below does the same for files.
	 */
	public Set<Emojiinfo> getEmojiinfos() {
		return emojiinfos;
	}

	public String getFilterinfor() {
		return filterinfor;
	}

	public String getText() {
		return text;
	}

	public String getCenter() {
		return center;
	}

	public Subtype getSubtype() {
		return subtype;
	}

	public Set<String> getFiles() {
		return files;
	}
	
	public void addFile(String name) {
		this.files.add(name);
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public void setLen(float len) {
		this.len = len;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFilterinfor(String filterinfor) {
		this.filterinfor = filterinfor;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public void setSubtype(Subtype subtype) {
		this.subtype = subtype;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        VideoMessage other = (VideoMessage) obj;
        return super.equals(other)
        		&& ((language != null ? language.equals(other.language)
                        : other.language == null))
        		&& (emojiinfos.size()==other.emojiinfos.size() && emojiinfos.containsAll(other.emojiinfos))
        		&& (files.size()==other.files.size() && files.containsAll(other.files))
        		&& ((streamName != null ? streamName.equals(other.streamName)
                        : other.streamName == null))
                && len==other.len && mode==other.mode  && ((filterinfor != null ? filterinfor.equals(other.filterinfor)
                        : other.filterinfor == null)) && ((text != null ? text.equals(other.text)
                        : other.text == null)) && ((center != null ? center.equals(other.center)
                        : other.center == null)) && subtype==other.subtype;                       
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        result = 31*result + (subtype!=null?subtype.hashCode():0);
        result = 31*result + (streamName!=null?streamName.hashCode():0);
        result = 31*result + (filterinfor!=null?filterinfor.hashCode():0);
        result = 31*result + (center!=null?center.hashCode():0);
        result = 31*result + (text!=null?text.hashCode():0);
        result = 31*result + (language!=null?language.hashCode():0);
        result = 31*result + files.hashCode();
        result = 31*result + emojiinfos.hashCode();
        return result;
    }
	
	/**
	 * Immutable pair of emoji text and its center value, constructed only within VideoMessage,
	 * here by addEmojiinfo, since the constructor is private.
	 */
	public static class Emojiinfo {

		private String emoji;
		private String center;

		private Emojiinfo(String emoji, String center) {
			// Rejecting null here lets hashCode and equals dereference both fields without checks.
			if(emoji==null)
				throw new NullPointerException("Emoji cannot be null.");
			if(center==null)
				throw new NullPointerException("Center cannot be null.");

			this.emoji = emoji;
			this.center = center;
		}

		public String getEmoji() {
			return emoji;
		}

		public String getCenter() {
			return center;
		}

		public int hashCode() {
			// The result is 31*(31+h(emoji))+h(center), so swapping the emoji and center values
			// usually changes the hash.
			int result = 31+emoji.hashCode();
			result = 31*result+center.hashCode();
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;

	        Emojiinfo other = (Emojiinfo) obj;
	        return emoji.equals(other.emoji) && center.equals(other.center);
		}
	}
	
	public static enum Subtype
	{
		video, error;

		/**
		 * Any name other than an exact constant name, including null, falls back to error rather
		 * than throwing.
		 */
		public static Subtype fromString(String name)
		{
			try
			{
				return VideoMessage.Subtype.valueOf(name);
			}
			catch(Exception ex)
			{
				return VideoMessage.Subtype.error;
			}
		}
	}
	
	/**
	 * Throws NullPointerException if either argument is null. Adding an entry equal to one already
	 * present leaves the set unchanged but still returns the newly built object.
	 */
	public Emojiinfo addEmojiinfo(String emoji, String center)
	{
		Emojiinfo emojiinfo = new Emojiinfo(emoji, center);
		this.emojiinfos.add(emojiinfo);
		return emojiinfo;
	}
    
    public String getLanguage() {
        return language;
    }

    
    public void setLanguage(String language) {
        this.language = language;
    }
    
    private String determineLanguage(String explicitLanguage) {
        explicitLanguage = "".equals(explicitLanguage) ? null : explicitLanguage;
        String returnLanguage = explicitLanguage;
        if(returnLanguage == null && this.language != null) {
            returnLanguage = this.language;
        }
        else if(returnLanguage == null) {
            returnLanguage = getDefaultLanguage();
        }
        return returnLanguage;
    }
	
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(StringUtils.escapeForXML(getXmlns())).append("\"");
        }
		if (this.language != null) {
        	buf.append(" xml:lang=\"").append(StringUtils.escapeForXML(getLanguage())).append("\"");
        }
		// subtype is written by its enum name, so the attribute is video or error, without
		// escaping.
		if (this.subtype != null) {
            buf.append(" subtype=\"").append(subtype).append("\"");
        }
		if (getPacketID() != null) {
			buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
		}
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
		}
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom()))
					.append("\"");
		}
		buf.append(">");

		// Written on every call, before the optional group id and the metadata block.
		buf.append("<stream name='"+StringUtils.escapeForXML(streamName)+"'/>");
		if(groupid!=null)
		{
			buf.append("<groupid>").append(StringUtils.escapeForXML(groupid)).append("</groupid>");
		}
		
		buf.append("<metadata>");
		// type, call id and host id are always written as elements even when never set, unlike
		// device type, which is skipped when null.
		buf.append("<type>" + StringUtils.escapeForXML(type) + "</type>");
		buf.append("<callid>" + StringUtils.escapeForXML(callId) + "</callid>");
		buf.append("<hostid>" + StringUtils.escapeForXML(hostId) + "</hostid>");
		// len is a float, so a length of 3 is written as 3.0, and mode is written as its int
		// value, 1 by default.
		buf.append("<len>"+len+"</len>");
		buf.append("<mode>"+mode+"</mode>");
		if(deviceType!=null)
		{
			buf.append("<device_type>" + StringUtils.escapeForXML(deviceType) + "</device_type>");
		}
		// i counts the names already written so a comma goes before every name except the first.
		// For the set {"a.mp4","b.mp4"} the element holds a.mp4,b.mp4 in the set's iteration
		// order.
		int i=0;
		if(files.size()==0)
		{
			buf.append("<files/>");
		}
		else
		{
			// files are sent as a comma-separated list
			buf.append("<files>");
			for (String file : this.files) {
				if(i!=0)
					buf.append(",");
				buf.append(StringUtils.escapeForXML(file));
				i++;
			}
			buf.append("</files>");
		}
		
		// An empty set still yields an <emojiinfos/> element; files, textinfor and filterinfor
		// follow the same pattern, so each of these elements is always present.
		if(emojiinfos.size()==0)
		{
			buf.append("<emojiinfos/>");
		}
		else
		{
			buf.append("<emojiinfos>");
			for (Emojiinfo emojiinfo : this.emojiinfos) {
				buf.append("<emojiinfo>")
				.append("<emoji>").append(StringUtils.escapeForXML(emojiinfo.emoji)).append("</emoji>")
				.append("<center>").append(StringUtils.escapeForXML(emojiinfo.getCenter())).append("</center>")
				.append("</emojiinfo>");
			}
			buf.append("</emojiinfos>");
		}
		
		// Text is written only when both text and center are set; either one alone gives an empty
		// <textinfor/>.
		if(text!=null && center!=null)
		{
			buf.append("<textinfor>")
			.append("<text>").append(StringUtils.escapeForXML(text)).append("</text>")
			.append("<center>").append(StringUtils.escapeForXML(center)).append("</center>")
			.append("</textinfor>");
		}
		else
		{
			buf.append("<textinfor/>");
		}
		
		if(filterinfor==null)
			buf.append("<filterinfor/>");
		else
			buf.append("<filterinfor>"+StringUtils.escapeForXML(filterinfor)+"</filterinfor>");
		buf.append("</metadata>");
		buf.append(getExtensionsXML());
		buf.append("</message>");
		
		return buf.toString();
	}
}
