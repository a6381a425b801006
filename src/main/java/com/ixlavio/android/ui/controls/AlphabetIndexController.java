/*
 * Drives a side list of initial letters that scrolls a companion list to the matching group of
 * names. A constructor checks its inputs and creates the letter adapter, then hooks up taps on the
 * letter list. updateItems rebuilds the letters from the first character of each FollowerInfo or
 * PeopleInfo name, removing duplicates and sorting them. A tap on a letter passes that row's
 * position to the supplied SectionIndexer as a section number and scrolls to the position it
 * returns. findPositionForSection and getSectionTitles read the same letter adapter, so their
 * answers follow the most recent updateItems call.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.PeopleInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AlphabetIndexController {
    private Context context;
    /**
     * List showing one row per initial letter; a row's position is the section number handed to
     * the SectionIndexer.
     */
    private ListView indexListView;
    /**
     * List that the letters scroll; its adapter count is the scroll target for the last letter.
     */
    private ListView correspondingListView;
    private IndexAdapter indexAdapter;
    /**
     * Gives item positions for section numbers. It is built separately from the letters here, so a
     * jump lands right only when its sections are in the same order as these letters.
     */
    private SectionIndexer sectionIndexer;

    /**
     * Throws IllegalStateException for a null index list, companion list or indexer. It then
     * attaches the letter adapter and tap handling. Context is not checked, but the adapter needs
     * it later to inflate rows.
     */
    public AlphabetIndexController(Context context, ListView indexListView, SectionIndexer sectionIndexer,
            ListView correspondingListView) {
        this.context = context;
        this.indexListView = indexListView;
        this.sectionIndexer = sectionIndexer;
        this.correspondingListView = correspondingListView;

        if (this.indexListView == null) {
            throw new IllegalStateException("indexListView can not be null");
        }
        if (this.correspondingListView == null) {
            throw new IllegalStateException("correspondingListView can not be null");
        }

        if (this.sectionIndexer == null) {
            throw new IllegalStateException("sectionIndexer can not be null");
        }

        indexAdapter = new IndexAdapter(context);

        setupIndexView();
    }

    /**
     * Works like the other constructor but finds the index list by id inside the given view. A
     * view of another type with that id fails the ListView cast, and a missing id is caught by the
     * null check below.
     */
    public AlphabetIndexController(Context context, View view, int indexListViewId, SectionIndexer sectionIndexer,
            ListView correspondingListView) {
        this.context = context;
        try {
            this.indexListView = (ListView) view.findViewById(indexListViewId);
        } catch (Exception e) {
            throw e;
        }
        this.sectionIndexer = sectionIndexer;
        this.correspondingListView = correspondingListView;
        if (this.indexListView == null) {
            throw new IllegalStateException("indexListView can not be null");
        }
        if (this.correspondingListView == null) {
            throw new IllegalStateException("correspondingListView can not be null");
        }

        if (this.sectionIndexer == null) {
            throw new IllegalStateException("sectionIndexer can not be null");
        }
        this.indexAdapter = new IndexAdapter(context);

        setupIndexView();
    }

    /**
     * Needs indexAdapter to exist already, which is why both constructors call it last.
     */
    private void setupIndexView() {
        indexListView.setAdapter(indexAdapter);

        indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Example: with sections A, B, C, tapping row 1 asks the indexer where section 1
                // starts, say item 12. The list then glides until item 12 sits 20 pixels below the
                // top, over 100 ms.
                int sectionPos = sectionIndexer.getPositionForSection(position);
                int cntOfFirst = correspondingListView.getAdapter().getCount();

                // The last letter ignores the indexer's position and scrolls toward the adapter
                // count, the end of the list.
                if (sectionIndexer.getSections().length - 1 == position) {
                    correspondingListView.smoothScrollToPosition(cntOfFirst);
                } else {
                    correspondingListView.smoothScrollToPositionFromTop(sectionPos, 20, 100);
                }
            }
        });

        correspondingListView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty list only empties the letters. The first element's type picks FollowerInfo
     * or PeopleInfo handling, so every element must share that type or the cast fails. A null
     * first element, or one of any other type, leaves the index empty.
     */
    public void updateItems(List items) {
        if (items != null && !items.isEmpty()) {

            // TreeSet drops repeated letters and keeps them sorted; for example, the names bob,
            // Alice and ann give A then B.
            Set<String> sections = new TreeSet<String>();
            indexAdapter.clearSections();

            if (items.get(0) instanceof FollowerInfo) {

                for (int i = 0; i < items.size(); i++) {

                    FollowerInfo followerInfo = (FollowerInfo) items.get(i);
                    if (followerInfo == null) {
                        continue;
                    }
                    String itemTitle = getFollowerSortKey(followerInfo);
                    // A name that is empty after trimming adds no letter.
                    if (itemTitle.length() > 0) {
                        String firstChar = itemTitle.substring(0, 1).toUpperCase();
                        sections.add(firstChar);
                    }

                }
            } else if (items.get(0) instanceof PeopleInfo) {

                for (int i = 0; i < items.size(); i++) {
                    PeopleInfo peopleInfo = (PeopleInfo) items.get(i);
                    if (peopleInfo == null) {
                        continue;
                    }
                    String itemTitle = getPeopleSortKey(peopleInfo);
                    if (itemTitle.length() > 0) {
                        String firstChar = itemTitle.substring(0, 1).toUpperCase();
                        sections.add(firstChar);
                    }

                }
            }
            if (!sections.isEmpty()) {
                indexAdapter.addSections(sections);
            }

        } else {
            indexAdapter.clearSections();
        }
        indexAdapter.notifyDataSetChanged();

    }

    /**
     * Joins the first and last name with a space and trims the result, so a missing first name
     * leaves no leading space. If neither gives any text, getName is used instead, and a null ends
     * up as an empty string.
     */
    private String getFollowerSortKey(FollowerInfo followerInfo) {
        String fullName = "";
        if (followerInfo.getFirstName() != null) {
            fullName = fullName + followerInfo.getFirstName();
        }
        if (followerInfo.getLastName() != null) {
            fullName = fullName + " " + followerInfo.getLastName();
        }
        fullName = fullName.trim();
        if (fullName == null || fullName.isEmpty()) {
            fullName = followerInfo.getName();
        }
        fullName = fullName == null ? "" : fullName;
        return fullName;
    }

    /**
     * Same as the follower key but with no fallback: a person with no first or last name yields an
     * empty key and therefore no letter.
     */
    private String getPeopleSortKey(PeopleInfo peopleInfo) {
        String fullName = "";
        if (peopleInfo.getFirstName() != null) {
            fullName = fullName + peopleInfo.getFirstName();
        }
        if (peopleInfo.getLastName() != null) {
            fullName = fullName + " " + peopleInfo.getLastName();
        }
        fullName = fullName.trim();
        fullName = fullName == null ? "" : fullName;
        return fullName;
    }

    public int getSectionForPosition(int position) {

        return 0;
    }

    /**
     * Scans the items linearly. Example: with letters A, B, C and section 1, it returns the index
     * of the first item whose name starts with b or B. Section 2, the last letter, returns 0, as
     * do an unmatched letter and a null or empty list; the tap handler treats the last letter
     * separately by scrolling to the end.
     */
    public int findPositionForSection(int section, List items) {

        // returns the index of the first item whose initial matches the section title
        if (items != null && !items.isEmpty() && section < indexAdapter.getCount() - 1) {

            if (items.get(0) instanceof FollowerInfo) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) != null) {
                        String fullName = getFollowerFullName((FollowerInfo) items.get(i));
                        if (fullName.length() > 0) {
                            fullName = fullName.substring(0, 1).toUpperCase();

                            if (fullName.equalsIgnoreCase((String) indexAdapter.getItem(section))) {

                                return i;
                            }
                        }
                    }
                }
            } else if (items.get(0) instanceof PeopleInfo) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) != null) {
                        String fullName = getPeopleFullName((PeopleInfo) items.get(i));
                        if (fullName.length() > 0) {
                            fullName = fullName.substring(0, 1).toUpperCase();

                            if (fullName.equalsIgnoreCase((String) indexAdapter.getItem(section))) {

                                return i;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Copies the current letters into a new array in display order; an empty index gives a
     * zero-length array.
     */
    public String[] getSectionTitles() {

        final String[] sectionsArr = new String[indexAdapter.getCount()];
        for (int i = 0; i < indexAdapter.getCount(); i++) {
            sectionsArr[i] = (String) indexAdapter.getItem(i);

        }
        return sectionsArr;
    }

    /**
     * Builds the same string as getFollowerSortKey, so lookups match the letters that updateItems
     * built.
     */
    private String getFollowerFullName(FollowerInfo followerInfo) {
        String fullName = "";
        if (followerInfo.getFirstName() != null) {
            fullName = fullName + followerInfo.getFirstName();
        }
        if (followerInfo.getLastName() != null) {
            fullName = fullName + " " + followerInfo.getLastName();
        }
        fullName = fullName.trim();
        if (fullName == null || fullName.isEmpty()) {
            fullName = followerInfo.getName();
        }
        fullName = fullName == null ? "" : fullName;
        return fullName;
    }

    /**
     * Builds the same string as getPeopleSortKey, so lookups match the letters that updateItems
     * built.
     */
    private String getPeopleFullName(PeopleInfo peopleInfo) {

        String fullName = "";
        if (peopleInfo.getFirstName() != null) {
            fullName = fullName + peopleInfo.getFirstName();
        }
        if (peopleInfo.getLastName() != null) {
            fullName = fullName + " " + peopleInfo.getLastName();
        }
        fullName = fullName.trim();
        fullName = fullName == null ? "" : fullName;
        return fullName;
    }

    /**
     * Adapter for the letter list. Titles are appended in the order given, so the TreeSet order
     * from updateItems becomes the display order.
     */
    public class IndexAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> sectionTitles;

        public IndexAdapter(Context context) {
            this.context = context;
            sectionTitles = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return sectionTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return sectionTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated only when no recycled view is passed in. A recycled view
                // carries its holder in its tag, so the text view lookup is not repeated.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_index_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.indexItemTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(sectionTitles.get(position));

            return convertView;
        }

        class ViewHolder {
            TextView titleView;
        }

        /**
         * Each of these notifies the list itself; updateItems notifies once more after using them.
         */
        public void clearSections() {
            sectionTitles.clear();
            notifyDataSetChanged();
        }

        public void addSections(Collection<String> titles) {
            sectionTitles.addAll(titles);
            notifyDataSetChanged();
        }

    }
}
