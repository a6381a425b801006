/*
 * Backs a filterable country list view, showing each Country's name in a row. The constructor
 * stores one list as both the displayed items and the originalItems source, so add, remove and
 * clear change both until the first filter pass replaces items with a new list. CountryFilter
 * always matches against a copy of originalItems. publishResults then swaps in the result and also
 * stores it in the static OncamPhoneVerification.countryList, so that screen sees the same list.
 * The mutators synchronize on lock and notify according to notifyOnChange.
 */
package com.ixlavio.android.country;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamPhoneVerification;

import java.util.ArrayList;
import java.util.Collection;

public class CountryAdapter extends BaseAdapter implements Filterable, SectionIndexer {

	/**
	 * The list currently shown. It is replaced by each filter result.
	 */
	private ArrayList<Country> items;
	/**
	 * The source for every filter pass. It is the same object as items until filtering first
	 * publishes.
	 */
	private ArrayList<Country> originalItems;
	private Context context;
	/**
	 * When true, the mutators notify after changing items. Every notifyDataSetChanged call clears
	 * it.
	 */
	private boolean notifyOnChange = true;
	private CountryFilter filter;
	public String label;
	ImageView flagView;
	int section;
	String query;
	private final Object lock = new Object();

	public CountryAdapter(Context context, ArrayList<Country> items) {
		this.items = items;
		this.originalItems = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// After any notification, including one from publishResults, later add, remove and clear
		// calls stay silent until setNotifyOnChange(true) is called again.
		notifyOnChange = false;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Casts the stored Context to Activity, so the adapter must be built with an Activity
		// context or this throws ClassCastException.
		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		// Only the country name is bound to the inflated row.
		View row = inflater.inflate(R.layout.country_list_layout, null);
		String title = "";
		String isoCode = "";
		title = items.get(position).getName();
		isoCode = items.get(position).getIsoCode();
		TextView titleTextView = (TextView) row.findViewById(R.id.name);
		titleTextView.setText(title);

		return (row);
	}

	@Override
	public int getPositionForSection(int section) {
		// The '#' section maps to the top of the list. Any other section is compared with each
		// name's upper-cased first letter: for example, 'C' returns the index of the first name
		// starting with c or C, or -1 if none does.
		if (section == '#')
			return 0;
		for (int i = 0; i < this.items.size(); i++) {
			String l = this.items.get(i).getName();
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Changes are made under lock so they do not interleave with the filter copying originalItems
	 * on its worker thread.
	 */
	public void add(Country object) {
		synchronized (lock) {
			if (items != null) {
				items.add(object);
			} else {
				items.add(object);
			}
		}
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	public void addAll(Collection<? extends Country> collection) {
		synchronized (lock) {
			if (items != null) {
				items.addAll(collection);
			} else {
				items.addAll(collection);
			}
		}
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * The index must lie in 0..size, as ArrayList.add(int, E) requires.
	 */
	public void add(Country object, int index) {
		synchronized (lock) {
			if (items != null) {
				items.add(index, object);
			} else {
				items.add(index, object);
			}
		}
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Removes the first equal element. Country does not override equals, so only the same instance
	 * matches.
	 */
	public void remove(Country object) {
		synchronized (lock) {
			if (items != null) {
				items.remove(object);
			} else {
				items.remove(object);
			}
		}
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	@Override
	public android.widget.Filter getFilter() {
		// Created once and then reused for every getFilter call.
		if (null == filter) {
			filter = new CountryFilter();
		}
		return filter;
	}

	/**
	 * performFiltering runs on the Filter's worker thread, and publishResults then applies its
	 * result on the UI thread.
	 */
	private class CountryFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			// If the adapter array is empty, check the actual items array and
			// use it
			if (items == null) {
				synchronized (lock) {
					items = new ArrayList<Country>(originalItems);
				}
			}

			// No prefix is sent to filter by so we're going to send back the
			// original array
			if (constraint == null || constraint.length() == 0) {
				final ArrayList<Country> listToBeReturned;
				synchronized (lock) {
					listToBeReturned = new ArrayList<Country>(originalItems);
				}
				results.values = listToBeReturned;
				results.count = listToBeReturned.size();
			} else {
				// The query is lower-cased once here, and names are lower-cased below, so matching
				// ignores case.
				constraint = constraint.toString().toLowerCase();
				final ArrayList<Country> temp;
				synchronized (lock) {
					temp = new ArrayList<Country>(originalItems);
				}

				final int count = temp.size();
				final ArrayList<Country> newValues = new ArrayList<Country>();
				for (int i = 0; i < count; i++) {
					final String itemVal = temp.get(i).getName().toString().toLowerCase();

					// First match against the whole, non-splitted value
					if (itemVal.startsWith(constraint.toString())) {
						newValues.add(temp.get(i));
					} else {
						// For example, query "zea" against "new zealand": the whole name does not
						// match, splitting gives "new" and "zealand", and "zealand" matches. The
						// break stops at the first matching word, so each country is added at most
						// once.
						final String[] words = itemVal.split(" ");

						// Then match against each single word
						for (String word : words) {
							if (word.startsWith(constraint.toString())) {
								newValues.add(temp.get(i));
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Show the filtered results and share them with the verification screen
			items = (ArrayList<Country>) results.values;
			// The static field receives the same list object the adapter now shows, so later
			// adapter mutations appear there too. An empty result calls notifyDataSetInvalidated
			// instead of notifyDataSetChanged.
			OncamPhoneVerification.countryList = items;
			// Need to let the adapter know if the dataset has changed
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();

		}

	}

	 /**
	  * Empties items. Before any filter pass this is also originalItems, so an empty query
	  * afterwards has nothing to restore.
	  */
	 public void clear() {
	        synchronized (lock) {
	            if (items != null) {
	                this.items.clear();
	            } else {
	                this.items.clear();
	            }
	        }
	        if (notifyOnChange) notifyDataSetChanged();
	    }

}
