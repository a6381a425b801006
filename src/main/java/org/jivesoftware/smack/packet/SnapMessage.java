/*
 * Builds an outgoing XMPP message stanza that carries a text body, an optional members element
 * whose form depends on a Type value, and a stream name element. Every setter rejects null, so
 * once a value is set it stays non-null. toXML reads these fields together with the packet id, to,
 * from and extensions inherited from Packet.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class SnapMessage extends Packet {

	/**
	 * Defaults to "media", so toXML always has a stream name to write even if setStreamName is
	 * never called.
	 */
	private String streamName="media";
	
	private String body;
	
	private String members;
	
	private Type type;
	
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		if (body == null) {
			throw new IllegalArgumentException("body cannot be null.");
		}
		this.body = body;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		if (members == null) {
			throw new IllegalArgumentException("members cannot be null.");
		}
		this.members = members;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		if (streamName == null) {
			throw new IllegalArgumentException("streamName cannot be null.");
		}
		this.streamName = streamName;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	public Type getType() {
		return this.type;
	}
	
	public enum Type {
		notype,
		followers,
		favorites,
		negroup,
		egroup;

		/**
		 * valueOf matches names case-sensitively and throws on an unknown name or on null; the
		 * catch maps either case to notype instead of failing.
		 */
		public static Type fromString(String name) {
			try {
				return Type.valueOf(name);
			}
			catch (Exception ex) {
				return notype;
			}
		}
	}
	
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		if (getPacketID() != null) {
			buf.append(" id='").append(StringUtils.escapeForXML(getPacketID())).append("'");
		}
		if (getTo() != null) {
			buf.append(" to='").append(StringUtils.escapeForXML(getTo())).append("'");
		}
		if (getFrom() != null) {
			buf.append(" from='").append(StringUtils.escapeForXML(getFrom()))
					.append("'");
		}
		buf.append(">");

		buf.append("<body>");
		if (body != null) {
			buf.append(StringUtils.escapeForXML(body));
		}
		buf.append("</body>");

		// With followers or favorites the members element is written empty and the members field
		// is ignored. Any other type, notype included, writes members only when that field is set.
		// For example, egroup with members "a,b" gives <members type='egroup'>a,b</members>, and a
		// null type writes no members element at all.
		if (type != null) {
			if (type != Type.followers && type != Type.favorites) {
				if (this.members != null) {
					buf.append("<members type='").append(type)
							.append("'>");
					buf.append(StringUtils.escapeForXML(members));
					buf.append("</members>");
				}
			} else {
				buf.append("<members type='").append(type)
						.append("'/>");
			}
		}

		buf.append("<stream name='" + StringUtils.escapeForXML(streamName) + "'/>");

		// Add the extension section if there are any packet extensions.
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}
}
