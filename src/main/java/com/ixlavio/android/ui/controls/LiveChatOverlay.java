/*
 * Runs the chat overlay of an OncamLiveChat screen: it shows messages through a BaseAdapter, sends
 * typed text, and manages the soft keyboard and an emoji popup. The constructor finds the views,
 * attaches listeners and the adapter, then builds the emoji popup on the screen's root layout, so
 * the screen's views must already exist. A global layout listener follows the visible window frame
 * to keep the bottom bar above the keyboard, and it sets keyboardShown, which the bottom cover's
 * click reads. InputWatcher tags the cancel button 1 or 0 so that one button either sends or
 * dismisses; sending goes through liveChat and then scrolls to the fragment's last message.
 */
package com.ixlavio.android.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlavio.android.R;
import com.ixlavio.android.ui.OncamLiveChat;
import com.ixlavio.android.ui.v4.KeyboardVisibilityDetector;
import com.ixlavio.android.ui.v4.fragments.LiveChatDialogFragment;
import com.ixlavio.android.util.UiUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class LiveChatOverlay
{
	private OncamLiveChat liveChat;
	private BaseAdapter adapter;
	
	private View overlayLayout;
	private ListView chatListView;
	/**
	 * The keyboard is first raised on this hidden field; once it is shown, focus moves to
	 * messageInput after a 600 ms delay.
	 */
	private EditText invisibleInput;
	private EmojiconEditText messageInput;
	private ImageView smileButton;
	private ImageView closeButton;
	private TextView cancelButton;
	private RelativeLayout bottomBar;
	private RelativeLayout bottomCover;
	private ImageView suggestionView;
	
	/**
	 * Written only by KeyboardStateListener's notify methods.
	 */
	private boolean keyboardShown;
	
	protected EmojiconsPopup emojiPopup;
	/**
	 * Created on the constructing thread and used to post the delayed focus request.
	 */
	Handler handler = new Handler();
	
	@SuppressWarnings("unused")
	private LiveChatOverlay() {}
	
	public LiveChatOverlay(OncamLiveChat liveChat, BaseAdapter adapter)
	{
		this.liveChat = liveChat;
		this.adapter = adapter;
		bindViews();
		// Must follow bindViews(), since the emoji setup reads messageInput and smileButton.
		attachEmojiPopup(liveChat.getRootLayout());
	}
	
	private void bindViews()
	{
		overlayLayout = liveChat.findViewById(R.id.chat_overlay_layout);
		closeButton = (ImageView) overlayLayout.findViewById(R.id.chatOverlayClose);
		chatListView = (ListView) overlayLayout.findViewById(R.id.chatListView);
		invisibleInput = (EditText) overlayLayout.findViewById(R.id.invisibleEditText);
		messageInput = (EmojiconEditText) overlayLayout.findViewById(R.id.editTextOverlay);
		messageInput.setTag(R.string.type_message);
		
		bottomBar = (RelativeLayout) overlayLayout.findViewById(R.id.chatOverlayBottomBar);
		bottomCover = (RelativeLayout) overlayLayout.findViewById(R.id.bottomCover);
		suggestionView = (ImageView) overlayLayout.findViewById(R.id.suggestionView);
		cancelButton = (TextView) overlayLayout.findViewById(R.id.cancelAndClose);
		smileButton = (ImageView) overlayLayout.findViewById(R.id.smileOverlayImageView);
		
		// Runs after every lookup above, because the listeners and adapter use those fields.
		attachListeners();
		bindAdapter();
	}
	
	private void bindAdapter()
	{
		chatListView.setAdapter(adapter);
	}
	
	private void attachListeners()
	{
		closeButton.setOnClickListener(new CloseClickListener());
		messageInput.setOnEditorActionListener(new EditorActionHandler());
		messageInput.addTextChangedListener(new InputWatcher());
		bottomCover.setOnClickListener(new BottomCoverClickListener());
		cancelButton.setOnClickListener(new CancelClickListener());
		overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardStateListener(overlayLayout));
	}
	
	public void showSoftKeyboard()
	{
		UiUtils.showSoftKeyboardIfNoHardwareKeyboard(liveChat, invisibleInput);
	}
	
	class EditorActionHandler implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean handled = false;
			// IME actions such as Send come with a null event, hence the null check; an Enter key
			// press also sends. Any other action returns false, so the default handling runs.
			if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				sendMessage();
				handled = true;
			}
			return handled;
		}
	}
	
	class InputWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Tag 1 turns the button into Send and tag 0 into Cancel, and CancelClickListener
			// reads it. Typing "h" gives length 1 and tag 1; deleting it gives tag 0.
			if (s.length() > 0)
			{
				cancelButton.setTag(1);
				cancelButton.setText(R.string.send);
			}
			else
			{
				cancelButton.setText(R.string.cancel);
				cancelButton.setTag(0);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
	
	public void setAdapter(BaseAdapter adapter)
	{
		// Rebinds the list at once, not just the field.
		this.adapter = adapter;
		bindAdapter();
	}

	public void show()
	{
		if (overlayLayout != null)
		{
			overlayLayout.setVisibility(View.VISIBLE);
			showSoftKeyboard();
		}
		// liveChat is told the chat is visible even when no overlay layout was found.
		liveChat.setChatVisible(true);
		liveChat.onChatOverlayShown();
	}
	
	public void hide()
	{
		if (overlayLayout != null)
		{
			overlayLayout.setVisibility(View.GONE);
		}
		
		if (messageInput != null)
		{
			messageInput.clearFocus();
		}
		
		// Unlike show(), this leaves the chat-visible flag alone.
		liveChat.onChatOverlayHidden();
	}

	public boolean isShowing()
	{
		return (overlayLayout != null) && (overlayLayout.getVisibility() == View.VISIBLE);
	}

	private void sendMessage()
	{
		// messageInput itself is handed to liveChat; this overlay's own visibility is not changed
		// here, and only liveChat is notified.
		liveChat.sendChatMessage(messageInput);
		liveChat.onChatOverlayHidden();
		liveChat.setChatVisible(true);
		scrollToLastMessage();
	}
	
	public void scrollToLastMessage()
	{
		LiveChatDialogFragment dlg = liveChat.getChatFragment();
		if (dlg != null)
		{
			// The index comes from the fragment's message count, not the adapter: with 5 messages
			// the list selects position 4, and with no fragment or no messages it does not scroll.
			int count = dlg.getMessageCount();
			if (count > 0)
			{
				chatListView.setSelection(count - 1);
			}
		}
	}

	public View getOverlayView()
	{
		return overlayLayout;
	}

	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Object value = cancelButton.getTag();
			// The tag stays null until the first text change, so an untouched button takes the
			// dismiss path.
			if (value != null && value instanceof Integer && ((Integer) value).intValue() == 1)
			{
				sendMessage();
			}
			else
			{
				if (messageInput != null)
				{
					UiUtils.hideSoftKeyboard(liveChat, messageInput);
				}
				
				if (emojiPopup != null)
				{
					if (emojiPopup.isShowing())
					{
						emojiPopup.dismiss();
					}
				}
			}
		}
	}
	
	class CloseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The keyboard and the emoji popup are closed before the overlay is hidden.
			if (messageInput != null)
			{
				UiUtils.hideSoftKeyboard(liveChat, messageInput);
			}
			
			if (emojiPopup != null)
			{
				if (emojiPopup.isShowing())
				{
					emojiPopup.dismiss();
				}
			}
			
			hide();
		}
	}
	
	class BottomCoverClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Reopens the keyboard only while it is closed and the input is enabled; otherwise the
			// tap does nothing.
			if (!keyboardShown && messageInput.isEnabled())
			{
				showSoftKeyboard();
			}
		}
	}

	public void attachEmojiPopup(View rootView)
	{
		setupEmojiPopup(rootView, messageInput, smileButton);
	}

	protected void setIconResource(ImageView iv, int iconResId)
	{
		iv.setImageResource(iconResId);
	}

	protected void setupEmojiPopup(final View rootView, final EmojiconEditText etMessage, final ImageView smileButton)
	{
		smileButton.setVisibility(View.VISIBLE);
		smileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the keyboard open the popup shows straight away; otherwise the message box
				// is focused, the popup is queued with showAtBottomPending and the keyboard is
				// requested. Both paths switch the icon to ic_add, and a tap while the popup shows
				// dismisses it, which restores the smiley through onDismiss.
				if (emojiPopup != null)
				{
					if (!emojiPopup.isShowing())
					{
						if (emojiPopup.isKeyBoardOpen())
						{
							emojiPopup.showAtBottom();
							setIconResource(smileButton, R.drawable.ic_add);
						}
						else
						{
							etMessage.setFocusableInTouchMode(true);
							etMessage.requestFocus();
							emojiPopup.showAtBottomPending();
							final InputMethodManager imm = (InputMethodManager) liveChat.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
							setIconResource(smileButton, R.drawable.ic_add);
						}
					}
					else
					{
						emojiPopup.dismiss();
					}
				}
			}
		});

		// The click listener above reads the emojiPopup field only when tapped, so creating the
		// popup after attaching that listener works.
		emojiPopup = new EmojiconsPopup(rootView, liveChat);
		emojiPopup.setSizeForSoftKeyboard();
		emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				setIconResource(smileButton, R.drawable.smiley);
			}
		});
		
		emojiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener()
		{
			@Override
			public void onKeyboardOpen(int keyBoardHeight)
			{
			}
			
			@Override
			public void onKeyboardClose()
			{
				// Closing the keyboard takes the emoji popup down with it.
				if (emojiPopup.isShowing())
					emojiPopup.dismiss();
			}
		});
		
		emojiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener()
		{
			@Override
			public void onEmojiconClicked(Emojicon emojicon)
			{
				if (etMessage == null || emojicon == null)
				{
					return;
				}

				int start = etMessage.getSelectionStart();
				int end = etMessage.getSelectionEnd();
				// A negative start means no selection, so the emoji goes at the end; otherwise the
				// selected range is replaced in either direction. With the caret at 5, start and
				// end are both 5 and the emoji is inserted there; a selection from 7 back to 3
				// replaces characters 3 to 7.
				if (start < 0)
				{
					etMessage.append(emojicon.getEmoji());
				}
				else
				{
					etMessage.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
				}
			}
		});
		
		emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener()
		{
			@Override
			public void onEmojiconBackspaceClicked(View v)
			{
				// Sends a synthetic DEL key-down with soft keyboard flags, so the field deletes as
				// if the keyboard's backspace had been pressed.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				etMessage.dispatchKeyEvent(event);
			}
		});
	}
	
	class KeyboardStateListener extends KeyboardVisibilityDetector
	{
		Rect previousVisibleFrame = null;
		
		public KeyboardStateListener(View root)
		{
			super(root);
		}

		@Override
		public void onGlobalLayout()
		{
			// The base detector's own handling runs before the bar is repositioned.
			super.onGlobalLayout();
			if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)
			{
		        Rect frame = new Rect();
		        liveChat.getRootLayout().getWindowVisibleDisplayFrame(frame);
		        // On the first call the previous frame is null, so the margin is applied at least
		        // once.
		        if (!frame.equals(previousVisibleFrame))
		        {
		        	// keep the bottom bar above the soft keyboard
		        	RelativeLayout.LayoutParams bottomBarLp = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
		        	// The bottom margin is the part of the root hidden below the visible frame: a
		        	// 1920 px root with frame bottom 1200 gives 720, lifting the bar above the
		        	// keyboard; with the keyboard closed and frame bottom 1920 it is 0.
		        	bottomBarLp.setMargins(0, 0, 0, overlayLayout.getRootView().getHeight() - frame.bottom);
		        	bottomBar.setLayoutParams(bottomBarLp);
		        	bottomBar.invalidate();
		        }
		        // Updated only while the overlay is visible, so frame changes made while it is
		        // hidden are applied on the next visible layout.
		        previousVisibleFrame = frame;
			}
		}
		
		@Override
		public void notifyKeyboardShown()
		{
			if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)
			{
				keyboardShown = true;
				bottomCover.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				bottomBar.invalidate();
				
				// Focus moves to the real input 600 ms later, and only if the overlay is still
				// visible by then.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE)
						{
							messageInput.requestFocus();
						}
					}
				}, 600);
			}
		}

		@Override
		public void notifyKeyboardHidden()
		{
			// Unlike the shown case, this runs even while the overlay is hidden.
			keyboardShown = false;
			bottomCover.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			bottomBar.invalidate();
		}
	};
}
