/*
 * Displays a list of items fetched over an XMPP connection, where each subclass supplies the
 * request packet, the way to read the resulting items and the row adapter. sendRequest builds the
 * packet on the caller's thread and posts the send to a shared background thread. load later reads
 * the items and attaches a fresh adapter to the list. The fields items and listView are shared
 * with the inner ItemAdapter, so onCreateView must run before load, and load must store items
 * before the adapter is asked for rows.
 */
package com.ixlavio.android.ui.v4.fragments.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ixlavio.android.R;
import com.ixlavio.android.ui.v4.fragments.BaseFragment;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;

import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public abstract class BaseListFragment<T> extends BaseFragment {

    private static final String TAG = BaseListFragment.class.getSimpleName();

    /**
     * Set true by load, even before fetchItems returns or if it throws; nothing here sets it back
     * to false.
     */
    public boolean loaded;

    protected ListView listView;

    protected List<T> items;

    /**
     * Every instance posts work to the background thread obtained with the "_xmpp" suffix, so
     * sends run off the caller's thread.
     */
    protected AsyncNetworkThread networkThread = AsyncNetworkThread.getInstance("_xmpp");
    
    protected DisplayImageOptions imageOptions;

    protected abstract Packet createRequest();

    protected abstract List<T> fetchItems();

    protected abstract BaseListFragment<T>.ItemAdapter createAdapter();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Every avatar uses the same drawable while loading, when the URI is empty and when
    	// loading fails; images are cached both in memory and on disk.
    	imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();	
        View view = inflater.inflate(R.layout.v4_base_listview, container, false);
        // listView stays null until this runs, and load dereferences it.
        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    public void sendRequest() {
        Log.TRACE(TAG, "");
        // createRequest runs on the calling thread; only the send itself runs inside the posted
        // task.
        final Packet packet = createRequest();
        networkThread.post(new AsyncNetworkThread.ResultTask() {
            @Override
            public Object call() throws Exception {
                // When no connection exists, the packet is dropped without an error and nothing
                // retries it.
                if (OncamXmppConnection.getInstance().getConnection() != null) {
                    OncamXmppConnection.getInstance().getConnection().sendPacket(packet);
                }
                return null;
            }

            @Override
            public void onException(Exception ex) {
                Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
                ex.printStackTrace();
            }
        });
    }

    public void load() {
        Log.TRACE(TAG, "");
        loaded = true;
        // The list is replaced as a whole, and a new adapter is created after it so the adapter
        // reads the new list.
        items = fetchItems();
        listView.setAdapter(createAdapter());
    }

    /**
     * Reads the enclosing fragment's items field on every call, so it always reflects the list
     * stored by the latest load; getCount throws NullPointerException if load has not run. The row
     * position doubles as the item id.
     */
    protected abstract class ItemAdapter extends BaseAdapter {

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
            return position;
        }
    }
}
