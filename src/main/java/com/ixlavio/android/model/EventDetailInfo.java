/*
 * Holds the full details of one event, including its times, price, host flags, attendance settings
 * and a nested HTTPObject, and reports whether the event is pay-per-view by parsing the price
 * text. The date fields start as Date(0) objects that are updated in place. The private
 * createForMobileClient factory fills them after converting server timestamps through
 * DateUtils2.toLocalMillis. The Parcel constructor fills them by restoring the stored millis
 * unchanged. writeToParcel and the Parcel constructor share one field order that differs from the
 * declaration order, so the two must be changed together.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class EventDetailInfo extends HTTPObject {

	public EventDetailInfo() {
		super();
	}

	public int entity_id;
	/**
	 * The Date objects are created up front so setTime can be called on them without a null check.
	 * The epoch value 0 remains if nothing sets them.
	 */
	public Date created_at = new Date(0);
	public Date updated_at = new Date(0);
	public String name;
	public String url_path;
	public int user_id;
	public String to_time;
	public String from_time;
	public String price;
	public String description;
	public Date news_from_date = new Date(0);
	public Date news_to_date = new Date(0);
	public String event_image;
	public boolean	EventExpire;
	public boolean youHost;
	public String location;
	public boolean rsvp;
	public int max_attendees;
	public int item_id;
	public int product_id;
	public String qty;
	public int status;
	public String username;
	public HTTPObject eventInfo;

	/**
	 * Skips every leading non-digit character, parses the rest as a float and returns true only
	 * for a positive amount. For "$12.50" n stops at 1, and 12.5 > 0 gives true. For "Free" n
	 * reaches 4, equal to the length, so the result is false. A null price or text such as "1,000"
	 * throws, which is passed to OncamApplication.exceptionTrap and yields false.
	 */
	public boolean isPayPerView()
	{
		try
		{
			char[] chars = price.toCharArray();
			int n = 0;
			for(Character c: chars)
			{
				if(Character.isDigit(c))
					break;
				n++;
			}
			return price.length()>n && Float.parseFloat(price.substring(n))>0;
		} catch (Exception e)
		{
			OncamApplication.exceptionTrap(e);
			return false;
		}
	}

	/** Parcelable stuff */

	EventDetailInfo(Parcel in) {
		super();
		entity_id = in.readInt();
		// Stored millis are restored as they are; the local-time conversion happened once, when
		// the factory built the object.
		created_at.setTime(in.readLong());
		updated_at.setTime(in.readLong());
		name = in.readString();
		url_path = in.readString();
		user_id = in.readInt();
		to_time = in.readString();
		from_time = in.readString();
		price = in.readString();
		description = in.readString();
		news_from_date.setTime(in.readLong());
		news_to_date.setTime(in.readLong());
		event_image = in.readString();
		EventExpire = in.readByte() == 1;
		youHost = in.readByte() == 1;
		// From here the order is rsvp, max_attendees, location, username, unlike the field
		// declarations, mirroring writeToParcel.
		rsvp = in.readByte() == 1;
		max_attendees = in.readInt();
		location = in.readString();
		username = in.readString();
		item_id = in.readInt();
		product_id = in.readInt();
		qty = in.readString();
		status = in.readInt();

		// eventInfo goes last and is read with the application class loader so its concrete
		// Creator can be located.
		eventInfo = in.readParcelable(OncamApplication.class.getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(entity_id);
		dest.writeLong(created_at.getTime());
		dest.writeLong(updated_at.getTime());
		dest.writeString(name);
		dest.writeString(url_path);
		dest.writeInt(user_id);
		dest.writeString(to_time);
		dest.writeString(from_time);
		dest.writeString(price);
		dest.writeString(description);
		dest.writeLong(news_from_date.getTime());
		dest.writeLong(news_to_date.getTime());
		dest.writeString(event_image);
		dest.writeByte((byte) (EventExpire ? 1 : 0));
		dest.writeByte((byte) (youHost ? 1 : 0));
		dest.writeByte((byte) (rsvp ? 1 : 0));
		dest.writeInt(max_attendees);
		dest.writeString(location);
		dest.writeString(username);
		dest.writeInt(item_id);
		dest.writeInt(product_id);
		dest.writeString(qty);
		dest.writeInt(status);
		dest.writeParcelable(eventInfo, flags);

	}

	public static final Creator<EventDetailInfo> CREATOR = new Creator<EventDetailInfo>() {
		public EventDetailInfo createFromParcel(Parcel in) {
			checkParcel(in);
			return new EventDetailInfo(in);
		}

		public EventDetailInfo[] newArray(int size) {
			return new EventDetailInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Marker
	private static EventDetailInfo createForMobileClient(int entity_id,
			long created_at, long updated_at, String name, String url_path,
			int user_id, String from_time, String to_time, String price,
			String description, long news_from_date, long news_to_date,
			String event_image, boolean eventExpire, boolean youHost,String location,
			boolean rsvp, int max_attendees, int item_id, int product_id,
			String qty,String username,int status) {
		EventDetailInfo info = new EventDetailInfo();

		info.entity_id = entity_id;
		// eventInfo has no parameter in this factory and stays null.
		info.created_at.setTime(DateUtils2.toLocalMillis(created_at));
		info.updated_at.setTime(DateUtils2.toLocalMillis(updated_at));
		info.name = name;
		info.url_path = url_path;
		info.user_id = user_id;
		info.from_time = from_time;
		info.to_time = to_time;
		info.price = price;
		info.description = description;
		info.news_from_date.setTime(DateUtils2.toLocalMillis(news_from_date));
		info.news_to_date.setTime(DateUtils2.toLocalMillis(news_to_date));
		info.event_image = event_image;
		info.EventExpire = eventExpire;
		info.youHost = youHost;
		
		info.location=location;
		info.item_id = item_id;
		info.product_id = product_id;
		info.qty = qty;
		info.username = username;
		info.rsvp=rsvp;
		info.max_attendees=max_attendees;
		info.status=status;

		return info;
	}

}
