package com.brirenix.pool;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.zentelio.model.ItemManager;

/**
 * Edits the player's name (showDialog(8) from the profile dialog). Yes hands the text to
 * ItemManager.changeUserName on the game thread; no just closes.
 */
public class DialogEditName extends Dialog implements View.OnClickListener {
	/**
	 * The dialog that owns this one; yes posts the rename through its postRunnable.
	 */
	private Main main;
	private EditText edit_text;

	public DialogEditName(Main main) {
		super(main);
		this.main = main;
		setContentView(R.layout.dialog_change_name);
		edit_text = (EditText) findViewById(R.id.dialog_edit_text);
		findViewById(R.id.dialog_edit_button_yes).setOnClickListener(this);
		findViewById(R.id.dialog_edit_button_no).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the managed dialog is reused, so each show starts from the current name
		edit_text.setText(ItemManager.getInstance().getUserName());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_edit_button_yes) {
			// The text is read here on the UI thread, and only the captured string is handed to
			// the game thread.
			final String name = edit_text.getText().toString();
			main.postRunnable(new Runnable() {
				@Override
				public void run() {
					ItemManager.getInstance().changeUserName(name);
				}
			});
		}
		// Both buttons close the dialog. Only yes renames, and it passes the text as typed, empty
		// included.
		dismiss();
	}
}
