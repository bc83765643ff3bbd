/*
 * Shows a confirmation dialog that explains replaying the same game when the view is clicked, with
 * OK handing control to a DejaVuDialogListener built from this listener.
 */
package com.norrato.cribbage;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ReplayButtonListener implements View.OnClickListener{
	final ShowGameOverActivity activity;
	final Intent intent;

	ReplayButtonListener(ShowGameOverActivity activity, Intent intent){
		this.activity = activity;
		this.intent = intent;
	}
	@Override
	public void onClick(View v) {
		// The activity doubles as the dialog's context, so it must still be alive when clicked.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
		dialog.setTitle("Deja Vu");
		dialog
			.setMessage(
					"Replay the same game to improve your skill and see if you can score higher!"
					+ "\n* Same hands dealt"
					+ "\n* Same dealer"
					+ "\n* If you lost, improve and earn 10 Achievement points! " +
							"(limit 20x)"
					+ "\n\nUse the advantage of feeling like you have been here before!")
			.setPositiveButton("OK",
					new DejaVuDialogListener(ReplayButtonListener.this));
		// A null listener makes Cancel just dismiss the dialog.
		dialog.setNegativeButton("Cancel",null);
		
		dialog.show();

	}
}
