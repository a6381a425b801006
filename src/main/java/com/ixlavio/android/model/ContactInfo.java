/*
 * Holds one address-book contact with up to three emails, two home phones and two mobile phones,
 * and converts it to Parcel and JSON. The add methods fill the next empty slot of their kind, and
 * the exist checks look at the first slot only. toJSON renames the phone slots contact1 through
 * contact4. The selected flag stays out of both the parcel and the JSON forms.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.util.Marker;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends HTTPObject
{
	public long id;
	public int user_id;
	public String device_id;
	public String contact_id;
	public String firstname;
	public String lastname;
	public String email;
	public String email1;
	public String email2;
	public String homePhone1;
	public String homePhone2;
	public String mobilePhone1;
	public String mobilePhone2;
	public String photoUri;
	/**
	 * Not written to the parcel or to JSON, so an unparcelled copy starts unselected.
	 */
	private boolean selected = false;

	public ContactInfo()
	{
	}

	/**
	 * The int id widens into the long field; the other contact details stay null.
	 */
	public ContactInfo(int id, int user_id, String firstname, String lastname, String photoUri)
	{
		super();
		this.id = id;
		this.user_id = user_id;
		this.firstname = firstname;
		this.lastname = lastname;
		this.photoUri = photoUri;
	}

	// Method to recreate a model from a parcel.
	public ContactInfo(Parcel in)
	{

		id = in.readLong();
		user_id = in.readInt();
		device_id = in.readString();
		contact_id = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		email = in.readString();
		email1 = in.readString();
		email2 = in.readString();
		homePhone1 = in.readString();
		homePhone2 = in.readString();
		mobilePhone1 = in.readString();
		mobilePhone2 = in.readString();
		photoUri = in.readString();
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * A JSONException ends the puts early, and the object built so far is returned. With org.json,
	 * putting a null value removes the key, so unset fields are absent from the result. The id,
	 * user_id, device_id, contact_id and photoUri fields are not included.
	 */
	public JSONObject toJSON()
	{
		JSONObject jb = new JSONObject();
		try
		{
			// Here we add the properties and its value
			jb.put("firstname", firstname);
			jb.put("lastname", lastname);
			jb.put("email", email);
			jb.put("email1", email1);
			jb.put("email2", email2);
			jb.put("contact1", homePhone1);
			jb.put("contact2", homePhone2);
			jb.put("contact3", mobilePhone1);
			jb.put("contact4", mobilePhone2);
		} catch (JSONException e)
		{
		}

		return jb;
	}

	/**
	 * Adds no members, so it writes to a parcel and to JSON exactly as ContactInfo does.
	 */
	public static class SyncContacts extends ContactInfo
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);

		dest.writeLong(id);
		dest.writeInt(user_id);
		dest.writeString(device_id);
		dest.writeString(contact_id);
		dest.writeString(firstname);
		dest.writeString(lastname);
		dest.writeString(email);
		dest.writeString(email1);
		dest.writeString(email2);
		dest.writeString(homePhone1);
		dest.writeString(homePhone2);
		dest.writeString(mobilePhone1);
		dest.writeString(mobilePhone2);
		dest.writeString(photoUri);
	}

	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>()
	{
		public ContactInfo createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new ContactInfo(in);
		}

		public ContactInfo[] newArray(int size)
		{
			return new ContactInfo[size];
		}
	};

	/**
	 * Sets every parcelled field except photoUri, which stays null; the int id widens into the
	 * long field.
	 */
	@Marker
	private static ContactInfo createForMobileClient(int id, int user_id, String device_id, String contact_id,
			String firstname, String lastname, String email, String email1, String email2, String homePhone1,
			String homePhone2, String mobilePhone1, String mobilePhone2)
	{
		ContactInfo contactinfo = new ContactInfo();
		contactinfo.id = id;
		contactinfo.user_id = user_id;
		contactinfo.device_id = device_id;
		contactinfo.contact_id = contact_id;
		contactinfo.firstname = firstname;
		contactinfo.lastname = lastname;
		contactinfo.email = email;
		contactinfo.email1 = email1;
		contactinfo.email2 = email2;
		contactinfo.homePhone1 = homePhone1;
		contactinfo.homePhone2 = homePhone2;
		contactinfo.mobilePhone1 = mobilePhone1;
		contactinfo.mobilePhone2 = mobilePhone2;

		return contactinfo;
	}

	/**
	 * Treats null or zero-length as empty and fills email, then email1, then email2. For example,
	 * with email set and email1 empty, the value goes to email1. When all three are taken the
	 * value is dropped without notice. The argument itself is not checked, so a null or empty
	 * value leaves its slot looking empty to the next call.
	 */
	public void addEmail(String email)
	{
		if (null == this.email || this.email.length() <= 0)
		{
			this.email = email;
		} else if (null == this.email1 || (this.email1.length() <= 0))
		{
			this.email1 = email;
		} else if (null == this.email2 || (this.email2.length() <= 0))
		{
			this.email2 = email;
		}
	}

	/**
	 * Follows the same slot rule as addEmail, with two slots; a third home number is dropped.
	 */
	public void addHomePhone(String phone)
	{
		if (null == homePhone1 || (homePhone1.length() <= 0))
		{
			homePhone1 = phone;
		} else if (null == homePhone2 || (homePhone2.length() <= 0))
		{
			homePhone2 = phone;
		}
	}

	public void addMobilePhone(String mphone)
	{
		if (null == mobilePhone1 || (mobilePhone1.length() <= 0))
		{
			mobilePhone1 = mphone;
		} else if (null == mobilePhone2 || (mobilePhone2.length() <= 0))
		{
			mobilePhone2 = mphone;
		}
	}

	public boolean isMobilePhoneExist()
	{
		// The null check comes first so that length() is never called on null. The literal text
		// "(null)" also counts as no number, and mobilePhone2 is not consulted.
		if (mobilePhone1 == null || mobilePhone1.equals("(null)") || (mobilePhone1.length() <= 0))
		{
			return false;
		}
		return true;
	}

	public boolean isHomePhoneExist()
	{
		if (homePhone1 == null || homePhone1.equals("(null)") || (homePhone1.length() <= 0))
		{
			return false;
		}

		return true;
	}

	public boolean isEmailExist()
	{
		if (email == null || email.equals("(null)") || (email.length() <= 0))
		{
			return false;
		}

		return true;
	}

}
