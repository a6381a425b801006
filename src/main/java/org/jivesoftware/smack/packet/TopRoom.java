/*
 * Holds a list of room entries and renders them as the child element of an IQ: a query in the
 * oncam:top100:rooms namespace with one item element per entry. Entries are added with addItem and
 * serialized in insertion order by getChildElementXML. Both methods lock on the list, so a
 * serialization sees a consistent set of entries while another thread is adding.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class TopRoom extends IQ {
	/**
	 * Final and created once in the constructor, so it also serves as the lock object that addItem
	 * and getChildElementXML share.
	 */
	private final List<Item> topRooms;

	public TopRoom() {
		this.topRooms = new ArrayList<Item>();
	}

	public void addItem(Item item) {
		synchronized (topRooms) {
			this.topRooms.add(item);
		}
	}

	/**
	 * Returns the live list rather than a copy, so later additions show through. Reads done
	 * through it are not covered by the list's lock unless the caller synchronizes on the list.
	 */
	public List<Item> getItems() {
		return this.topRooms;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"oncam:top100:rooms\">");
		synchronized (this.topRooms) {
			for (Item itemInfo : this.topRooms) {
				builder.append(itemInfo.toXml());
			}
		}
		builder.append("</query>");
		return builder.toString();
	}

	/**
	 * Plain holder for one room's text fields; every setter accepts null and no field is
	 * validated.
	 */
	public static class Item {
		private String userName;
		private String firstName;
		private String lastName;
		private String url;
		private String members;
		private String callId;
		private String callType;
		private String hostId;

		public Item() {

		}

		public String getCallId() {
			return callId;
		}

		public void setCallId(String callId) {
			this.callId = callId;
		}

		public String getHostId() {
			return hostId;
		}

		public void setHostId(String hostId) {
			this.hostId = hostId;
		}

		public String getCallType() {
			return callType;
		}

		public void setCallType(String callType) {
			this.callType = callType;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getMembers() {
			return members;
		}

		public void setMembers(String members) {
			this.members = members;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		/**
		 * Writes every field as a child element in a fixed order, escaping each value. The members
		 * value is emitted in two consecutive <members> elements.
		 */
		public String toXml() {
			StringBuilder buf = new StringBuilder();
			String chCallId = "<callid>" + StringUtils.escapeForXML(callId) + "</callid>";
			String chHostId = "<hostid>" + StringUtils.escapeForXML(hostId) + "</hostid>";
			String chCallType = "<calltype>" + StringUtils.escapeForXML(callType) + "</calltype>";
			String chFirstName = "<firstname>" + StringUtils.escapeForXML(firstName) + "</firstname>";
			String chLastName = "<lastname>" + StringUtils.escapeForXML(lastName) + "</lastname>";
			String chUserName = "<username>" + StringUtils.escapeForXML(userName) + "</username>";
			String chUrl = "<url>" + StringUtils.escapeForXML(url) + "</url>";
			String chMembers = "<members>" + StringUtils.escapeForXML(members) + "</members>";
			String chViews = "<members>" + StringUtils.escapeForXML(members) + "</members>";
			buf.append("<item>")
					.append(chCallId)
					.append(chHostId)
					.append(chCallType)
					.append(chFirstName)
					.append(chLastName)
					.append(chUserName)
					.append(chUrl)
					.append(chMembers)
					.append(chViews)
					.append("</item>");
			return buf.toString();
		}
	}
}
