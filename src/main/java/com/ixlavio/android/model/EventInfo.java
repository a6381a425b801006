/*
 * Summarises one event for lists: ids, name, price strings, image URLs, host names, category, date
 * range, time zone, location and hashtag. Instances are built by the id/name/image constructor,
 * from a Parcel, or by the private createForMobileClient factory, which converts the two
 * timestamps through DateUtils2.toLocalMillis. toTopPeopleInfo projects the event onto a
 * TopPeopleInfo. Parcel reading and writing share one field order, which differs from the
 * declaration order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;

import com.ixlavio.android.util.DateUtils2;
import com.ixlavio.android.util.Marker;

import java.util.Date;

public class EventInfo extends HTTPObject {

	public EventInfo() {
		super();
	}

	/**
	 * Sets only id, name and image. All other strings stay null and both dates stay at epoch 0.
	 */
	public EventInfo(int id, String name, String image) {
		super();
		this.id = id;
		this.name = name;
		this.image = image;
	}

	public int id;
	public int category_id;
	public int user_id;
	public String name;
	public String special_price;
	public String price;
	public String discount;
	public String url;
	public String small_image;
	public String thumbnail;
	public String image;
	public String hosted_by;
	public String hosted_by_username;
	public String category_name;
	/**
	 * The Date objects exist from construction so the factory and the Parcel constructor can fill
	 * them with setTime rather than replace them.
	 */
	public Date from_date = new Date(0);
	public Date to_date = new Date(0);
	public boolean editable;
	public String time_zone;
	public String attended;
    public String location;
    public String hashtag;

	@Marker
	private static EventInfo createForMobileClient(int id, String name,
			String special_price, String price, String discount,
			String url, String small_image, String image, String thumbnail,
			long from_date, long to_date, String hosted_by,
			String hosted_by_username, int user_id, String category_name,
			int category_id, boolean editable, String time_zone,String attended, String location, String hashtag) {
		EventInfo info = new EventInfo();

		info.id = id;
		info.name = name;
		info.special_price = special_price;
		info.price = price;
		info.discount = discount;
		info.url = url;
		info.small_image = small_image;
		info.image = image;
		info.thumbnail = thumbnail;
		info.from_date.setTime(DateUtils2.toLocalMillis(from_date));
		info.to_date.setTime(DateUtils2.toLocalMillis(to_date));
		info.hosted_by = hosted_by;
		info.hosted_by_username = hosted_by_username;
		info.user_id = user_id;
		info.category_name = category_name;
		info.category_id = category_id;
		info.editable = editable;
		info.time_zone = time_zone;
		info.attended =attended;
		info.location = location;
		info.hashtag = hashtag;
		return info;
	}

	/**
	 * The new object receives the same Date instances, not copies, so changing a date on either
	 * object changes it on both.
	 */
	public TopPeopleInfo toTopPeopleInfo() {
		TopPeopleInfo info = new TopPeopleInfo();
		info.id = id;
		info.user_id = user_id;
		info.name = name;
		info.price = price;
		info.from_date = from_date;
		info.to_date = to_date;
		info.image = image;
		info.url = url;
		info.location = location;
		info.category = category_name;
		info.image = thumbnail;
		return info;
	}

	/** Parcelable stuff */

	EventInfo(Parcel in) {
		super();
		id = in.readInt();
		name = in.readString();
		special_price = in.readString();
		price = in.readString();
		discount = in.readString();
		url = in.readString();
		small_image = in.readString();
		image = in.readString();
		thumbnail = in.readString();
		// Times are restored from raw millis, which were already converted to local time when the
		// factory built the original.
		from_date.setTime(in.readLong());
		to_date.setTime(in.readLong());
		hosted_by = in.readString();
		hosted_by_username = in.readString();
		user_id = in.readInt();
		category_name = in.readString();
		category_id = in.readInt();
		editable = in.readByte() == 1;
		time_zone = in.readString();
		attended = in.readString();
		location = in.readString();
		hashtag = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes each field in the order the Parcel constructor reads it: id, name, prices, URL
		// and images, then dates, host, category, the editable flag and the trailing strings.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(special_price);
		dest.writeString(price);
		dest.writeString(discount);
		dest.writeString(url);
		dest.writeString(small_image);
		dest.writeString(image);
		dest.writeString(thumbnail);
		dest.writeLong(from_date.getTime());
		dest.writeLong(to_date.getTime());
		dest.writeString(hosted_by);
		dest.writeString(hosted_by_username);
		dest.writeInt(user_id);
		dest.writeString(category_name);
		dest.writeInt(category_id);
		dest.writeByte((byte) (editable ? 1 : 0));
		dest.writeString(time_zone);
		dest.writeString(attended);
		dest.writeString(location);
		dest.writeString(hashtag);
	}

	public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
		public EventInfo createFromParcel(Parcel in) {
			// checkParcel is given the parcel before the constructor begins reading fields.
			checkParcel(in);
			return new EventInfo(in);
		}

		public EventInfo[] newArray(int size) {
			return new EventInfo[size];
		}
	};

	public int describeContents() {
		return 0;
	}
}
