/*
 * Builds an AlertDialog from an optional icon, title and message and up to two buttons, for use as
 * an Activity-managed dialog identified by dialogId. A button click or a cancel removes that
 * managed dialog from the Activity, so a later request for the same id builds a fresh one. Button
 * clicks then report the id to the DialogListener.
 */
package com.wiyun.game.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wiyun.game.R;

public class DialogFactory {
	public interface DialogListener {
		void onPositive(int dialogId);

		void onNegative(int dialogId);
	}

	/**
	 * A zero icon or button id, or a null title or message, leaves that part out; listener may be
	 * null.
	 */
	public static Dialog createDialog(
		final Context context,
		final int dialogId,
		final int iconId,
		final String title,
		final String message,
		final boolean autoLink,
		final int positiveId,
		final int negativeId,
		final DialogListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (iconId != 0) builder.setIcon(iconId);

		if (title != null) builder.setTitle(title);

		if (message != null) {
			// With autoLink the message goes into the wy_text view of an inflated layout, which is
			// set as the custom view instead of the standard message area.
			if (autoLink) {
				LayoutInflater inflater = LayoutInflater.from(context);
				final View v = inflater.inflate(R.layout.wy_alert_dialog_linkify, null);
				TextView tvMessage = (TextView) v.findViewById(R.id.wy_text);
				tvMessage.setText(message);
				builder.setView(v);
			} else {
				builder.setMessage(message);
			}
		}

		if (positiveId != 0) {
			builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (context instanceof Activity) {
						((Activity) context).removeDialog(dialogId);
					}
					if (listener != null) listener.onPositive(dialogId);
				}
			});
		}

		if (negativeId != 0) {
			builder.setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (context instanceof Activity) {
						((Activity) context).removeDialog(dialogId);
					}
					if (listener != null) listener.onNegative(dialogId);
				}
			});
		}

		// Cancelling, for example with the back key, only removes the dialog; no listener method
		// is called.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				if (context instanceof Activity) {
					((Activity) context).removeDialog(dialogId);
				}
			}
		});

		return builder.create();
	}
}
