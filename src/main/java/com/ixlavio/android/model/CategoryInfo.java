/*
 * Holds one catalog category's attributes as public fields and moves them between Android
 * components through Parcel. writeToParcel writes the parent's data and then every field in a
 * fixed sequence. CREATOR checks the parcel and hands it to the private constructor, which reads
 * the fields back in that same sequence. Booleans travel as single bytes, 1 for true and 0 for
 * false.
 */
package com.ixlavio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryInfo extends HTTPObject
{

	/**
	 * Public, mutable and never validated; after the no-argument constructor the int fields are 0
	 * and the String fields are null.
	 */
	public int entity_id, entity_type_id, attribute_set_id, parent_id;
	public String created_at, updated_at, path;
	public int position, level, children_count;
	public String name, url_key, meta_title, display_mode, custom_design, page_layout, url_path;
	public boolean is_active;
	public boolean include_in_menu;
	public String landing_page;
	public boolean is_anchor, custom_use_parent_settings, custom_apply_to_products;
	public String description, meta_keywords, meta_description, custom_layout_update, available_sort_by,
			custom_design_from, custom_design_to, filter_price_range;
	public String status;

	/**
	 * Reached only through CREATOR, after checkParcel has run on the same parcel. Each read must
	 * match the type and position of its write in writeToParcel. Swapping two lines, or adding a
	 * field to one method and not the other, shifts every later value.
	 */
	private CategoryInfo(Parcel in)
	{
		entity_id = in.readInt();
		entity_type_id = in.readInt();
		attribute_set_id = in.readInt();
		parent_id = in.readInt();
		created_at = in.readString();
		updated_at = in.readString();
		path = in.readString();
		position = in.readInt();
		level = in.readInt();
		children_count = in.readInt();
		name = in.readString();
		url_key = in.readString();
		meta_title = in.readString();
		display_mode = in.readString();
		custom_design = in.readString();
		page_layout = in.readString();
		url_path = in.readString();
		// Any byte other than 1 decodes as false, so only the 1 written for true brings back true.
		is_active = in.readByte() == 1;
		include_in_menu = in.readByte() == 1;
		landing_page = in.readString();
		is_anchor = in.readByte() == 1;
		custom_use_parent_settings = in.readByte() == 1;
		custom_apply_to_products = in.readByte() == 1;
		description = in.readString();
		meta_keywords = in.readString();
		meta_description = in.readString();
		custom_layout_update = in.readString();
		available_sort_by = in.readString();
		custom_design_from = in.readString();
		custom_design_to = in.readString();
		filter_price_range = in.readString();
		status = in.readString();
	}

	public CategoryInfo()
	{

	}

	/**
	 * Returns 0 because no special objects such as file descriptors are written.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(entity_id);
		dest.writeInt(entity_type_id);
		dest.writeInt(attribute_set_id);
		dest.writeInt(parent_id);
		dest.writeString(created_at);
		dest.writeString(updated_at);
		dest.writeString(path);
		dest.writeInt(position);
		dest.writeInt(level);
		dest.writeInt(children_count);
		dest.writeString(name);
		dest.writeString(url_key);
		dest.writeString(meta_title);
		dest.writeString(display_mode);
		dest.writeString(custom_design);
		dest.writeString(page_layout);
		dest.writeString(url_path);
		// Each flag becomes one byte, 1 or 0, which the constructor turns back into a boolean by
		// comparing it with 1.
		dest.writeByte((byte) (is_active == true ? 1 : 0));
		dest.writeByte((byte) (include_in_menu == true ? 1 : 0));
		dest.writeString(landing_page);
		dest.writeByte((byte) (is_anchor == true ? 1 : 0));
		dest.writeByte((byte) (custom_use_parent_settings == true ? 1 : 0));
		dest.writeByte((byte) (custom_apply_to_products == true ? 1 : 0));
		dest.writeString(description);
		dest.writeString(meta_keywords);
		dest.writeString(meta_description);
		dest.writeString(custom_layout_update);
		dest.writeString(available_sort_by);
		dest.writeString(custom_design_from);
		dest.writeString(custom_design_to);
		dest.writeString(filter_price_range);
		dest.writeString(status);
	}

	public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>()
	{
		public CategoryInfo createFromParcel(Parcel in)
		{
			checkParcel(in);
			return new CategoryInfo(in);
		}

		public CategoryInfo[] newArray(int size)
		{
			return new CategoryInfo[size];
		}
	};
}
