/*
 * Runs when the app is opened: it sets the install layout, shows a long toast, then opens an alert
 * explaining that the app is a widget to add from the widget list. Pressing the alert's OK button
 * finishes the activity.
 */
package com.lorlalia.gallifreyclockwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity
{

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_screen);

		Toast.makeText(MainActivity.this, "Widget Installed !!!", Toast.LENGTH_LONG).show();

		//Alert window with information + bottom close button
		String appName = "Gallifrey Clock Widget\n";
		String text = "This is a Widget, goto your WIDGET list (not ur APP list) 'SELECT' and place on your screen.\nAny Problems dont hesitate to contact me.\nCreator: Sam Example\nEmail: contact@mail.example";

		AlertDialog alertDialog1 = new AlertDialog.Builder(this).create();
		alertDialog1.setTitle(appName);
		alertDialog1.setMessage(text);
		// With both flags off, neither a tap outside the dialog nor the back key dismisses it, so
		// OK is the only way to close it and end the activity.
		alertDialog1.setCanceledOnTouchOutside(false);
		alertDialog1.setCancelable(false);
		alertDialog1.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.this.finish();
			}
		});
		alertDialog1.show();
	}

}
