/*
 * Dialog without a title bar that shows the share_dialog layout and keeps a reference to its
 * save-image button.
 */
package com.rennemex.mncviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;

public class ShareDialog extends Dialog{
	Button btn_save_img;
	SherlockActionBar webView = new SherlockActionBar();

	public ShareDialog(Context context) {
		super(context);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);
		btn_save_img = findViewById(R.id.btn_save_img);
		
	}
	


}
