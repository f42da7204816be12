/*
 * Keeps the context and three strings given to the constructor, and each showAlert call builds and
 * shows a new dialog from them, so one instance can show the same alert more than once.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A simple message dialog with a title, a message and one button that closes it.
 */
public class AlertMessage
{
	private final Context m_context;
	private final String m_title;
	private final String m_message;
	private final String m_buttonText;

	public AlertMessage(Context context, String title, String message, String buttonText)
	{
		m_context = context;
		m_title = title;
		m_message = message;
		m_buttonText = buttonText;
	}

	public void showAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(m_title);
		builder.setMessage(m_message);
		builder.setPositiveButton(m_buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The only button just closes the dialog, and no result reaches the caller.
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
