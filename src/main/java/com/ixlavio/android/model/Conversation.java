/*
 * Pairs a user id with a list of conversation messages and a status string, and exposes the id and
 * the list through getters. The parcel carries status and then the message list after the parent's
 * data, and the Parcel constructor reads them back in that order.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.util.Marker;

import java.util.ArrayList;
import java.util.List;

public class Conversation extends HTTPObject
{
	String status;
	int userId;
	List<ConversationMessage> list = null;

	public Conversation()
	{
	}

	public Conversation(int userId, List<ConversationMessage> list)
	{
		this.userId = userId;
		this.list = list;
	}

	public Conversation(Parcel in)
	{
		status = in.readString();
		list = new ArrayList<ConversationMessage>();
		// A fresh list is created first, so getMessagesList returns a non-null list after
		// unparcelling.
		in.readList(list, OncamApplication.class.getClassLoader());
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
		dest.writeString(status);
		dest.writeList(list);
	}

	public final int getUserId()
	{
		return userId;
	}

	public final List<ConversationMessage> getMessagesList()
	{
		// Returns the stored list itself, so callers that modify it change this conversation.
		return list;
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>()
	{
		public Conversation createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new Conversation(in);
		}

		public Conversation[] newArray(int size)
		{
			return new Conversation[size];
		}
	};

	@Marker
	private static Conversation createForMobileClient(final int userId, final List<ConversationMessage> messageList)
	{
		return new Conversation(userId, messageList);
	}

}
