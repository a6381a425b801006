/*
 * Collects a four-character pass code through one hidden EditText and copies each typed character
 * into four display fields, then looks up group details and opens step two. The hidden field's
 * TextWatcher keeps digitIndex, the next display slot, and fills or clears a slot as the text
 * grows or shrinks; reaching length 4 calls fetchGroupDetails. fetchGroupDetails shows a progress
 * dialog and, after 3000 ms, sends a local "FetchGroupDetails" broadcast that GroupDetailsReceiver
 * turns into a call to startStepTwo. A layout listener keeps the soft keyboard open unless leaving
 * is set, and selection menus and editor actions are blocked on all five fields.
 */
package com.ixlavio.android.ui.v4;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixlavio.android.R;
import com.ixlavio.android.util.UiUtils;

public class JoinGroupByPassCodeStepOne extends OncamFragmentBaseActivity {
	
	private ProgressDialog progressDialog;
	private RelativeLayout topLayerLayout;
	/**
	 * Code point that emojiString() turns into a string; onCreate also passes it to
	 * codePointToString.
	 */
	private int emojiCodePoint = 0x1F315;
	private EditText hiddenInput;
	
	private EditorActionListener editorActionListener = new EditorActionListener();
	private ActionModeCallback actionModeCallback = new ActionModeCallback();
	private LinearLayout digitBaseLayout;
	
	private EditText[] digitFields;
	/**
	 * Index of the next display field to fill, kept in 0..4 by the hidden field's watcher; it
	 * equals the number of filled slots while each edit adds or removes one character.
	 */
	private int digitIndex = 0;
	
	private GroupDetailsReceiver groupDetailsReceiver = new GroupDetailsReceiver();
	/**
	 * Set by leaveScreen so the global layout listener stops reopening the keyboard while the
	 * activity finishes; reset in onCreate.
	 */
	private boolean leaving = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_group_by_passcode_step_one);
		leaving = false;
		// Back is routed through leaveScreen because the dialog is non-cancelable, so this
		// override is the way out while a lookup is pending.
		progressDialog = new ProgressDialog(this) {
			
			@Override
			public void onBackPressed() {
				// Dismiss can throw if the window is already gone; the error is ignored so that
				// leaving still happens.
				try{
					progressDialog.dismiss();
				} catch(Exception e) {
					
				}
				leaveScreen();
			}
		};
		
		progressDialog.setMessage(getString(R.string.please_wait_));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		digitFields = new EditText[4];
		
		codePointToString(emojiCodePoint);
		
		hiddenInput = (EditText) findViewById(R.id.dummy);
		
		EditText pass_code_texfield_digit1 = (EditText)findViewById(R.id.pass_code_textfield_digit1);
		EditText pass_code_texfield_digit2 = (EditText)findViewById(R.id.pass_code_textfield_digit2);
		EditText pass_code_texfield_digit3 = (EditText)findViewById(R.id.pass_code_textfield_digit3);
		EditText pass_code_texfield_digit4 = (EditText)findViewById(R.id.pass_code_textfield_digit4);
		digitFields[0] = pass_code_texfield_digit1;
		digitFields[1] = pass_code_texfield_digit2;
		digitFields[2] = pass_code_texfield_digit3;
		digitFields[3] = pass_code_texfield_digit4;
		
		topLayerLayout = (RelativeLayout) findViewById(R.id.top_layer_layout);
		
		digitBaseLayout = (LinearLayout)findViewById(R.id.digit_base_layout);
		
		// Each display field gets its index as its tag, the shared listeners that block editor
		// actions and selection menus, and the empty-slot background.
		for(int i = 0; i < digitFields.length; i++) {
			digitFields[i].setTag(i);
			digitFields[i].setOnEditorActionListener(editorActionListener);
			digitFields[i].setCustomSelectionActionModeCallback(actionModeCallback);
			digitFields[i].setLongClickable(false);
			digitFields[i].setTextIsSelectable(false);
			digitFields[i].setBackgroundResource(R.drawable.pass_code_empty);
			digitFields[i].addTextChangedListener(new DigitTextWatcher(digitFields[i]));
			digitFields[i].setOnKeyListener(new DigitKeyListener(digitFields[i]));
		}
		
		// The hidden field takes the typed input; the digit fields only display it
		hiddenInput.requestFocus();
		// previousText is captured before each edit so that afterTextChanged can tell growth from
		// shrinkage by comparing lengths.
		hiddenInput.addTextChangedListener(new TextWatcher() {
			String previousText = "";
			String currentText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				currentText = editable.toString();
				
				// On growth the appended suffix goes into the slot at digitIndex, e.g. "12" to
				// "123" with digitIndex 2 puts "3" in field 2 and moves digitIndex to 3; once four
				// slots are filled, further text is not shown.
				if(currentText.length() > previousText.length()) {
					String text = currentText.substring(previousText.length());
					if(digitIndex < 4) {
					digitFields[digitIndex].setBackgroundColor(Color.TRANSPARENT);
					digitFields[digitIndex].setText(text);
					
					digitIndex ++;
					}
				} else {
					// Any change that does not lengthen the text steps back one slot and restores
					// its empty look; clamping to 0 keeps a deletion on empty input from leaving a
					// negative index.
					digitIndex --;
					if(digitIndex >= 0) {
						digitFields[digitIndex].setBackgroundResource(R.drawable.pass_code_empty);
						digitFields[digitIndex].setText("");
					}
					if(digitIndex < 0)
						digitIndex = 0;
				}
				
				// The lookup starts at the fourth character; the whole hidden text is passed here
				// and is read again in startStepTwo.
				if(currentText.length() == 4) {
					fetchGroupDetails(currentText);
				}
			}
		});
		hiddenInput.setLongClickable(false);
		hiddenInput.setTextIsSelectable(false);
		hiddenInput.setOnEditorActionListener(editorActionListener);
		hiddenInput.setCustomSelectionActionModeCallback(actionModeCallback);
		
		// Tapping the overlay returns focus to the hidden field and reopens the keyboard when
		// there is no hardware keyboard.
		topLayerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenInput.requestFocus();
				UiUtils.showSoftKeyboardIfNoHardwareKeyboard(JoinGroupByPassCodeStepOne.this, hiddenInput);
			}
		});
		
		final View superView = findViewById(R.id.super_view);
		superView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						superView.getWindowVisibleDisplayFrame(r);
						int screenHeight = superView.getRootView().getHeight();
						
						// The keyboard counts as shown when it covers more than 15% of the root
						// height, e.g. a 1920 px root whose visible frame ends at 1100 gives 820 >
						// 288.
						int keypadHeight = screenHeight - r.bottom;
						boolean keyboardShown = keypadHeight > screenHeight * 0.15; // 0.15 ratio is perhaps enough to determine keypad height.
						// When the keyboard is hidden and the screen is not being left, it is
						// shown again, so each layout pass brings the keyboard back.
						if(keyboardShown || leaving) {
							
						} else {
							UiUtils.showSoftKeyboardIfNoHardwareKeyboard(JoinGroupByPassCodeStepOne.this, hiddenInput);
						}
					}
				});
		// Registered here and unregistered in onDestroy, so a result that arrives after the
		// activity is destroyed is not delivered.
		LocalBroadcastManager.getInstance(this).registerReceiver(groupDetailsReceiver, new IntentFilter("FetchGroupDetails"));

	}
	
	/**
	 * Passes the group details and the pass code from the hidden field to step two, then finishes
	 * so that step one leaves the back stack.
	 */
	private void startStepTwo(String groupId, String groupName, String groupURL) {
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		Intent intent = new Intent(this, JoinGroupByPassCodeStepTwo.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String pass = hiddenInput.getText().toString();
		intent.putExtra("groupId", groupId);
		intent.putExtra("groupName", groupName);
		intent.putExtra("groupURL", groupURL);
		intent.putExtra("passCode", pass);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The isFinishing check keeps the dialog from showing on a finishing activity. After 3000 ms
	 * the posted Runnable broadcasts a success result with fixed group values; the Handler uses
	 * the calling thread's Looper.
	 */
	private void fetchGroupDetails(final String pass) {
		if(!isFinishing()) {
			progressDialog.show();
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent("FetchGroupDetails");
				intent.putExtra("result", "success");
				intent.putExtra("groupId", "testGroup");
				intent.putExtra("groupName", "Test Group");
				intent.putExtra("groupURL", "http://images.example/profiles/128x128/sample-user_img.png");
				
				LocalBroadcastManager.getInstance(JoinGroupByPassCodeStepOne.this).sendBroadcast(intent);
				
			}
		}, 3000);
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity goes so its window is not leaked; errors
		// from unregistering are ignored.
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(groupDetailsReceiver);
		} catch(Exception e) {
			
		}
		super.onDestroy();
	}

	/**
	 * Builds a string from one code point; a supplementary code point such as emojiCodePoint
	 * becomes a surrogate pair of two chars.
	 */
	public String codePointToString(int cp) {
		return new String(Character.toChars(cp));
	}
	
	public String emojiString() {
		 return new String(Character.toChars(emojiCodePoint));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		android.app.ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.join_private_group));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	leaveScreen();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Sets leaving before hiding the keyboard so the layout listener does not reopen it during
	 * finish.
	 */
	private void leaveScreen() {
		leaving = true;
		UiUtils.hideSoftKeyboard(this, hiddenInput);
		finish();
	}
	
	/**
	 * Returning true consumes Done, Next, Search and Send, so the IME's default action, such as
	 * moving focus or closing the keyboard, is not taken; other actions fall through.
	 */
	private class EditorActionListener implements TextView.OnEditorActionListener{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_SEND;
		}
	}
	
	/**
	 * Returning false from onCreateActionMode cancels the mode, so no cut, copy or paste bar
	 * appears on the pass code fields.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
			return false;
		}
	}
	
	/**
	 * Attached to each display field; all three callbacks are empty, so changes to the display
	 * fields trigger nothing further.
	 */
	class DigitTextWatcher implements TextWatcher {

		private EditText digitField;
		
		public DigitTextWatcher(EditText editText) {
			digitField = editText;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

    /**
     * Returns false for every key, so key events on the display fields go on to default handling.
     */
    class DigitKeyListener implements View.OnKeyListener{
    	
    	EditText digitField;
    	
    	public DigitKeyListener(EditText field) {
    		digitField = field;
    	}
		 
		 @Override
		 public boolean onKey(View view, int keyCode, KeyEvent event) {
			 return false;
		 }
	}
    
    /**
     * Acts only on a "success" result; any other or missing result leaves the progress dialog
     * showing, and back still exits through leaveScreen.
     */
    private class GroupDetailsReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("result");
			if(result != null && result.equals("success")) {
				String groupId = intent.getStringExtra("groupId");
				String groupName = intent.getStringExtra("groupName");
				String groupURL = intent.getStringExtra("groupURL");
				startStepTwo(groupId, groupName, groupURL);
			}
		}
    }

}
