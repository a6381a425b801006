/*
 * Dimmed, untitled dialog offering three exclusive choices, coded as the field comment below
 * describes, each selectable by tapping either its row or its CheckBox. Every tap sets the
 * selection, redraws the three boxes and immediately reports the selection to PrivacyListener,
 * along with the secondary value given through setSecondary. There is no OK or Cancel button, so
 * the listener decides when to close.
 */
package com.ixlavio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.ixlavio.android.R;

public class PrivacyDialog extends Dialog implements View.OnClickListener {

	private PrivacyListener listener;

	private View everyoneRow;
	private View favoritesRow;
	private View meRow;

	private CheckBox everyoneCheck;
	private CheckBox favoritesCheck;
	private CheckBox meCheck;

	// 0 = everyone, 1 = favorites, 2 = me
	private int selected = 0;
	/**
	 * Passed back to the listener unchanged on every tap; it stays -1 unless setSecondary was
	 * called.
	 */
	private int secondary = -1;
	private Context context;

	public PrivacyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setListener(PrivacyListener listener) {
		this.listener = listener;
	}

	public void setSecondary(int secondary) {
		this.secondary = secondary;
	}

	public void setSelected(int selectedOption) {
		this.selected = selectedOption;
	}

	public int getSelected() {
		return selected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_oncam_dialog_set_privacy);

		everyoneRow = findViewById(R.id.view_everyone);
		favoritesRow = findViewById(R.id.view_favorites);
		meRow = findViewById(R.id.view_me);

		everyoneCheck = (CheckBox)findViewById(R.id.chk_everyone);
		favoritesCheck = (CheckBox)findViewById(R.id.chk_favorites);
		meCheck = (CheckBox)findViewById(R.id.chk_me);

		everyoneRow.setOnClickListener(this);
		everyoneCheck.setOnClickListener(this);

		favoritesRow.setOnClickListener(this);
		favoritesCheck.setOnClickListener(this);

		meRow.setOnClickListener(this);
		meCheck.setOnClickListener(this);

		// Shows the preset selection, which is everyone (0) unless setSelected was called before
		// creation.
		updateChecks(selected);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.view_everyone :
			case R.id.chk_everyone :
				selected = 0;
				break;

			case R.id.view_favorites :
			case R.id.chk_favorites :
				selected = 1;
				break;

			case R.id.view_me :
			case R.id.chk_me :
				selected = 2;
				break;
		}

		// A CheckBox toggles itself when clicked, so this redraw restores exclusivity. For
		// example, tapping the already-checked favorites box unchecks it, and updateChecks(1)
		// checks it again.
		updateChecks(selected);
		listener.onPrivacySelected(selected, secondary);
	}

	/**
	 * Clears all three boxes and then checks the one for option; a value other than 0, 1 or 2
	 * leaves all three unchecked.
	 */
	private void updateChecks(int option) {
		everyoneCheck.setChecked(false);
		favoritesCheck.setChecked(false);
		meCheck.setChecked(false);

		switch(option) {
			case 0 :
				everyoneCheck.setChecked(true);
				break;

			case 1 :
				favoritesCheck.setChecked(true);
				break;

			case 2 :
				meCheck.setChecked(true);
				break;
		}
	}

	public interface PrivacyListener {
		public void onPrivacySelected(int selected, int secondary);
	}
}
