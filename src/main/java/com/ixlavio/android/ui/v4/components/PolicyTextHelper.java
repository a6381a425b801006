/*
 * Shows the agree_with_policy string resource as HTML in a TextView, with its links made
 * clickable.
 */
package com.ixlavio.android.ui.v4.components;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixlavio.android.R;

public class PolicyTextHelper {

	public static final int LENGTH_SHORT = 60;
	public static final int LENGTH_MEDIUM = 40;
	public static final int LENGTH_LONG = 21;
	public static final int LENGTH_EXTRA = 35;

	public static void setPolicyText(Context ctx, TextView textView) {
		String isi_text = ctx.getString(R.string.agree_with_policy);
		textView.setText(Html.fromHtml(isi_text));
		// Html.fromHtml only styles the anchors; LinkMovementMethod is what makes taps on them
		// open the links.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
