/*
 * Builds a title-less dialog from the email_dialog layout and exposes its buttons, notes and two
 * input fields as public fields, so the code that creates it can set their text, visibility and
 * listeners. Only the close button gets a listener here, and it dismisses the dialog.
 */
package com.dalrovex.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrovex.internetradio.R;

public class EmailDialog extends Dialog
		implements
		View.OnClickListener {

	public Button saveBtn;
	public Button verifyBtn;
	public Button closeBtn;

	public TextView enterEmail;
	public TextView enterEmailNote;
	public TextView wrongEmailNote;
	public TextView wrongCodeNote;
	public TextView verifyEmail;
	public TextView changeEmail;


	public EditText emailEditText;
	public EditText verifyEditText;


	public EmailDialog(Context context) {
		super(context);

		// The title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.email_dialog);

		saveBtn = findViewById(R.id.saveBtn);
		verifyBtn = findViewById(R.id.verifyBtn);
		closeBtn = findViewById(R.id.closeBtn);


		closeBtn.setOnClickListener(this);

		enterEmail = findViewById(R.id.enterEmail);
		enterEmailNote = findViewById(R.id.enterEmailNote);
		wrongEmailNote = findViewById(R.id.wrongEmailNote);
		wrongCodeNote = findViewById(R.id.wrongCodeNote);
		verifyEmail = findViewById(R.id.verifyEmail);
		changeEmail = findViewById(R.id.changeEmail);

		emailEditText = findViewById(R.id.emailEditText);
		verifyEditText = findViewById(R.id.verifyEditText);

	}

	@Override
	public void onClick(View v) {
		// Comparing the clicked view with closeBtn lets one listener serve several buttons; clicks
		// from any other view do nothing.
		if (v == closeBtn) {
			dismiss();
		}
	}
}
