/*
 * Dialog click handler that finishes the activity passed to its constructor, ignoring the dialog
 * and which button fired.
 */
package net.almelio.winterplay.utils;

import android.content.DialogInterface;

public final class ExitListener implements DialogInterface.OnClickListener {
	
	final android.support.v7.app.AppCompatActivity activity;
	
	public ExitListener(android.support.v7.app.AppCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}

}
