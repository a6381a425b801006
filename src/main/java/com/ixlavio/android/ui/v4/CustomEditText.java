package com.ixlavio.android.ui.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import github.ankushsachdeva.emojicon.EmojiconEditText;

/**
 * Emoji-capable edit text. Its only change is the back-key handling below.
 */
public class CustomEditText extends EmojiconEditText
{
	public CustomEditText( Context context )
	{
		super( context );
	}

	public CustomEditText( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public CustomEditText( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	/*
	 * Consumes the back key before the IME gets it; every other key is
	 * passed on.
	 */
	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			return true;
		}
		return false;
	}

}
