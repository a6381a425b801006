package com.ixlavio.android.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.android.R;
import com.ixlavio.android.model.PeopleInfo;

import java.util.List;

/**
 * Avatars of the picked people in a strip. The strip is a ListView turned by 270 degrees, so
 * each avatar is turned back by 90 degrees and is as tall as the list is wide.
 */
public class PeopleListAdapter extends BaseAdapter {

    private final Context context;
    private final List<PeopleInfo> people;
    private final DisplayImageOptions imageOptions;
    private ListView listView;

    public PeopleListAdapter(Context context, List<PeopleInfo> people) {
        this.context = context;
        this.people = people;
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar).cacheInMemory(true)
                .cacheOnDisc(true).build();
    }

    /**
     * The list the adapter fills; its width gives the avatar size.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return people.size();
    }

    @Override
    public PeopleInfo getItem(int position) {
        return people.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView avatar = (ImageView) convertView;
        if (avatar == null) {
            avatar = new RoundedImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setRotation(90.0F);
        }
        int size = listView != null ? listView.getWidth() : 0;
        if (size <= 0) {
            size = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        avatar.setLayoutParams(new AbsListView.LayoutParams(size, size));

        PeopleInfo info = getItem(position);
        // url1 is the avatar; url2 stands in when it is empty.
        String url = info.getUrl1();
        if (url == null || url.isEmpty()) {
            url = info.getUrl2();
        }
        ImageLoader.getInstance().displayImage(url, avatar, imageOptions);
        return avatar;
    }
}
