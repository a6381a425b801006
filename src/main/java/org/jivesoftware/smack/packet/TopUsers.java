/*
 * Holds a list of user entries and renders them as an IQ child element: a query in the
 * oncam:top100:users namespace with one item element per entry. addItem and getChildElementXML
 * both lock on the list, and items come out in the order they were added. Each entry keeps its
 * fields as strings except the follow flag, which is stored as a boolean and written as true or
 * false.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class TopUsers extends IQ {
	/**
	 * Final list that doubles as the lock for adding and serializing; getItems hands out this same
	 * list without locking.
	 */
	private final List<Item> topUsers;

	public TopUsers() {
		this.topUsers = new ArrayList<Item>();
	}

	public void addItem(Item item) {
		synchronized (topUsers) {
			this.topUsers.add(item);
		}
	}

	public List<Item> getItems() {
		return this.topUsers;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"oncam:top100:users\">");
		synchronized (this.topUsers) {
			for (Item itemInfo : this.topUsers) {
				builder.append(itemInfo.toXml());
			}
		}
		builder.append("</query>");
		return builder.toString();
	}

	public static class Item {
		private String userId;
		private String views;
		private boolean isFollow;
		private String firstName;
		private String lastName;
		private String userName;
		private String url1;
		private String url2;


		public Item() {

		}

		public int getUserId() {
			return Integer.valueOf(userId.split("@")[0]);
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getViews() {
			return views;
		}

		public void setViews(String views) {
			this.views = views;
		}

		public boolean isFollowing() {
			return isFollow;
		}

		/**
		 * Boolean.valueOf yields true only for "true" in any letter case; null or any other text,
		 * such as "yes" or "1", sets false.
		 */
		public void setFollow(String isFollow) {
			this.isFollow = Boolean.valueOf(isFollow);
		}

		/**
		 * @param isFollow
		 *            the isFollow to set
		 */
		public void setFollow(boolean isFollow) {
			this.isFollow = isFollow;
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

		public String getUrl1() {
			return url1;
		}

		public void setUrl1(String url1) {
			this.url1 = url1;
		}

		public String getUrl2() {
			return url2;
		}

		public void setUrl2(String url2) {
			this.url2 = url2;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String toXml() {
			StringBuilder buf = new StringBuilder();
			String chUserID = "<userid>" + StringUtils.escapeForXML(userId) + "</userid>";
			String chFirstName = "<firstname>" + StringUtils.escapeForXML(firstName) + "</firstname>";
			String chLastName = "<lastname>" + StringUtils.escapeForXML(lastName) + "</lastname>";
			String chUserName = "<username>" + StringUtils.escapeForXML(userName) + "</username>";
			String chUrl1 = "<url1>" + StringUtils.escapeForXML(url1) + "</url1>";
			String chUrl2 = "<url2>" + StringUtils.escapeForXML(url2) + "</url2>";
			String chViews = "<views>" + StringUtils.escapeForXML(views) + "</views>";
			// The boolean is concatenated directly as the text true or false, so it is the one
			// value here not passed through escaping.
			String chFollowing = "<following>" + isFollow + "</following>";
			buf.append("<item>")
					.append(chUserID)
					.append(chFirstName)
					.append(chLastName)
					.append(chUserName)
					.append(chUrl1)
					.append(chUrl2)
					.append(chViews)
					.append(chFollowing)
					.append("</item>");
			return buf.toString();
		}
	}
}
