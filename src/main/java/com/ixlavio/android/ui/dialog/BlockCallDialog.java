/*
 * Shows a dimmed, untitled dialog where the user picks one of four block durations or toggles
 * blocking of non-favorites, and reports the choice as an integer code to a DurationListener.
 * onCreate inflates the layout, hides the block-people row unless the constructor flag asked for
 * it, and routes every row and button to the single onClick handler. onStart then labels that row
 * from the BLOCK_DROPIN_NONFAVS preference. onClick keeps selectedDuration and the check images in
 * step. For the block-people row it also posts an XMPP IQ set packet to the "_xmpp" network thread
 * before notifying the listener. setTitleResId and setListener are read in onCreate and on OK, so
 * they need to be called before then.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.util.AsyncNetworkThread;
import com.ixlavio.android.util.Log;
import com.ixlavio.android.util.OncamXmppConnection;

import org.jivesoftware.smack.packet.IQ;

public class BlockCallDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = BlockCallDialog.class.getSimpleName();

	private TextView titleView;
	private TextView blockPeopleTitle;
	private RelativeLayout tenMinsRow;
	private RelativeLayout oneHourRow;
	private RelativeLayout twoHoursRow;
	private RelativeLayout twelveHoursRow;
	private RelativeLayout blockPeopleRow;

	private ImageView tenMinsCheck;
	private ImageView oneHourCheck;
	private ImageView twoHoursCheck;
	private ImageView twelveHoursCheck;

	private Button cancelButton;
	private Button okButton;

	private int titleResId;
	private DurationListener listener;

	/**
	 * Obtained by name from AsyncNetworkThread; both send methods hand their sendPacket work to it
	 * as a task instead of sending on the calling thread.
	 */
	private AsyncNetworkThread xmppThread = AsyncNetworkThread.getInstance("_xmpp");

	/**
	 * Code handed to the listener: 2, 3, 4 and 5 for ten minutes, one hour, two hours and twelve
	 * hours; 6 for block non-favorites; 7 for unblock. The default of 2 means pressing OK without
	 * tapping a row reports ten minutes, even though no check image starts out marked.
	 */
	private int selectedDuration = 2;

	/**
	 * Read only in onCreate, so changing it after the dialog has been created does not show or
	 * hide the row.
	 */
	public boolean showBlockPeople;

	public BlockCallDialog(Context context) {
		super(context);
	}

	public BlockCallDialog(Context context, boolean blockPeopleCheck) {
		super(context);
		showBlockPeople = blockPeopleCheck;
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	public void setListener(DurationListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.TRACE(TAG, "");

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_dialog_block_call);

		titleView = (TextView)findViewById(R.id.txt_title);
		tenMinsRow = (RelativeLayout)findViewById(R.id.txt_ten_mins);
		oneHourRow = (RelativeLayout)findViewById(R.id.txt_one);
		twoHoursRow = (RelativeLayout)findViewById(R.id.txt_two);
		twelveHoursRow = (RelativeLayout)findViewById(R.id.txt_twelve);
		blockPeopleRow = (RelativeLayout)findViewById(R.id.txt_block_people);

		tenMinsCheck = (ImageView)findViewById(R.id.chkbox_ten_mins);
		oneHourCheck = (ImageView)findViewById(R.id.chkbox_one);
		twoHoursCheck = (ImageView)findViewById(R.id.chkbox_two);
		twelveHoursCheck = (ImageView)findViewById(R.id.chkbox_twelve);

		cancelButton = (Button)findViewById(R.id.cancel);
		okButton = (Button)findViewById(R.id.ok);

		blockPeopleTitle = (TextView)findViewById(R.id.title_block_people);

		// A hidden row gets no click listener, so codes 6 and 7 can only come from a dialog built
		// with the flag set.
		if(!showBlockPeople) {
			blockPeopleRow.setVisibility(View.GONE);
		} else {
			blockPeopleRow.setOnClickListener(this);
		}

		titleView.setText(titleResId);

		tenMinsRow.setOnClickListener(this);
		oneHourRow.setOnClickListener(this);
		twoHoursRow.setOnClickListener(this);
		twelveHoursRow.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Context context = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean optionValue = prefs.getBoolean("BLOCK_DROPIN_NONFAVS", false);
		if(optionValue == true) {
			blockPeopleTitle.setText(R.string.unblock_people_text);
		} else {
			blockPeopleTitle.setText(R.string.block_people_text);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case R.id.cancel :
				Log.DEBUG(TAG, "clicked Cancel");
				dismiss();
				break;

			// OK only reports the current code and leaves the dialog open; closing it is up to the
			// listener.
			case R.id.ok :
				Log.DEBUG(TAG, "clicked OK");
				listener.onDurationSelected(selectedDuration);
				break;

			// Every id other than Cancel and OK clears all four check images first, so after a
			// duration tap exactly one is marked. The block-people row clears them too and marks
			// none.
			default:
				tenMinsCheck.setBackgroundResource(R.drawable.checkbox_normal);
				oneHourCheck.setBackgroundResource(R.drawable.checkbox_normal);
				twoHoursCheck.setBackgroundResource(R.drawable.checkbox_normal);
				twelveHoursCheck.setBackgroundResource(R.drawable.checkbox_normal);

				switch(id) {
					case R.id.txt_ten_mins :
						Log.DEBUG(TAG, "clicked ten mins");
						selectedDuration = 2;
						tenMinsCheck.setBackgroundResource(R.drawable.checkbox_clicked);
						break;

					case R.id.txt_one :
						Log.DEBUG(TAG, "clicked one hour");
						selectedDuration = 3;
						oneHourCheck.setBackgroundResource(R.drawable.checkbox_clicked);
						break;

					case R.id.txt_two :
						Log.DEBUG(TAG, "clicked Two hours");
						selectedDuration = 4;
						twoHoursCheck.setBackgroundResource(R.drawable.checkbox_clicked);
						break;

					case R.id.txt_twelve :
						Log.DEBUG(TAG, "clicked twelve hours");
						selectedDuration = 5;
						twelveHoursCheck.setBackgroundResource(R.drawable.checkbox_clicked);
						break;

					// The stored preference decides the direction. If it is false, the code is 6
					// and the packet carries favorites 1. If it is true, the code is 7 and it
					// carries 0. The listener is called right after posting, without waiting for
					// the send, and the preference itself is not written here.
					case R.id.txt_block_people :
						Log.DEBUG(TAG, "clicked block unblock favourites");
						Context context = getContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						boolean optionValue = prefs.getBoolean("BLOCK_DROPIN_NONFAVS", false);
						if(optionValue == false) {
							selectedDuration = 6;
							sendBlockNonFavorites();
						} else {
							selectedDuration = 7;
							sendUnblockNonFavorites();
						}
						listener.onDurationSelected(selectedDuration);
						break;
				}

				break;
		}
	}

	/**
	 * Builds an anonymous IQ whose child element is a fixed query in the dropin_call_mute
	 * namespace with favorites set to 1. It is sent as type SET to a fixed host, and the XML is
	 * logged before the task is posted.
	 */
	public void sendBlockNonFavorites() {
		IQ mutePacket = new IQ() {

			@Override
			public String getChildElementXML() {
				return "<query xmlns='dropin_call_mute' ><favorites>1</favorites></query>";
			}
		};

		mutePacket.setType(IQ.Type.SET);
		mutePacket.setTo("chatweb.example");
		Log.DEBUG("xml", mutePacket.toXML());
		xmppThread.post(new AsyncNetworkThread.ResultTask() {

			// When the shared connection is null the packet is dropped without error and the task
			// just returns null.
			public Void send() throws Exception {
				if(OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(mutePacket);
				return null;
			}

			@Override
			public Object call() throws Exception {
				return send();
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Same flow as sendBlockNonFavorites but with favorites set to 0, and the packet XML is not
	 * logged.
	 */
	public void sendUnblockNonFavorites() {
		IQ mutePacket = new IQ() {

			@Override
			public String getChildElementXML() {
				return "<query xmlns='dropin_call_mute' ><favorites>0</favorites></query>";
			}
		};

		mutePacket.setType(IQ.Type.SET);
		mutePacket.setTo("chatweb.example");
		xmppThread.post(new AsyncNetworkThread.ResultTask() {

			public Void send() throws Exception {
				if(OncamXmppConnection.getInstance().getConnection() != null)
					OncamXmppConnection.getInstance().getConnection().sendPacket(mutePacket);
				return null;
			}

			@Override
			public Object call() throws Exception {
				return send();
			}

			@Override
			public void onException(Exception ex) {
				Log.ERROR(TAG, "Exception thrown while sending xmpp packet.");
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Receives the codes 2 to 7 described on selectedDuration.
	 */
	public interface DurationListener {
		public void onDurationSelected(int selectedDuration);
	}
}
