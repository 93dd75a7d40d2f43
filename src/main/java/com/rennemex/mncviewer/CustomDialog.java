/*
 * Builds a title-less dialog from the setting_dialog layout and keeps references to its exit
 * button and four text views for later use. requestWindowFeature runs before setContentView, as
 * Dialog requires.
 */
package com.rennemex.mncviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog  extends Dialog {
	
	SherlockActionBar webView = new SherlockActionBar();
	Button view_exit;
	TextView user_id;
	TextView user_name;
	TextView version;
	TextView reg_date;
	
	public CustomDialog(Context context) {
		super(context);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_dialog);	
		view_exit = findViewById(R.id.view_exit);
		user_id = findViewById(R.id.user_id);
		user_name = findViewById(R.id.user_name);
		version = findViewById(R.id.version);
		reg_date =	findViewById(R.id.reg_date);	
		
	}
}
