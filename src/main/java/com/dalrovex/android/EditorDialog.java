/*
 * Builds a title-less dialog from dialog_editor and exposes its save button, cancel button and
 * text field as public fields. No listeners are attached here.
 */
package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovex.internetradio.R;

/**
 * Number editor prefilled with a value; the caller wires both buttons.
 */
public class EditorDialog extends Dialog {

	public Button saveBtn;
	public Button cancelBtn;
	public EditText value;

	public EditorDialog(Activity activity, String value) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_editor);
		saveBtn = findViewById(R.id.dialogSaveBtn);
		cancelBtn = findViewById(R.id.dialogCancelBtn);
		this.value = findViewById(R.id.dialogValue);
		this.value.setText(value);
		// The whole prefilled text is selected, so the first keystroke replaces it instead of
		// appending to it.
		this.value.selectAll();
	}
}
