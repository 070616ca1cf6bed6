package com.dalrovex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovex.internetradio.R;

/**
 * Sleep timer in minutes; the caller wires both buttons (cancel turns the timer off).
 */
public class SetTimerDialog extends Dialog {

	public Button saveBtn;
	public Button cancelBtn;
	public EditText timerValue;

	public SetTimerDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_timer);
		saveBtn = findViewById(R.id.dialogSaveBtn);
		cancelBtn = findViewById(R.id.dialogCancelBtn);
		timerValue = findViewById(R.id.dialogTimerValue);
	}
}
