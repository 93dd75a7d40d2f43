package com.rennemex.mncviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): does the host's part under Robolectric. It starts the launcher's
 * MAIN/LAUNCHER entry, follows each activity the app starts, closes the tutorial as a first-run
 * user does, lets the service's first page finish loading and prints what the main screen shows.
 * It asserts nothing; run it alone with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
        System.out.println("launcher: " + entry.name + " -> " + entry.targetActivity);
        launch.setClassName(entry.packageName, entry.name);
        Activity activity = Robolectric.buildActivity(Class.forName(entry.targetActivity).asSubclass(Activity.class), launch).setup().get();

        while (!(activity instanceof SherlockActionBar)) {
            System.out.println("shown: " + activity.getClass().getSimpleName() + ", last toast: " + ShadowToast.getTextOfLatestToast());
            if (activity instanceof TutorialActivity) {
                System.out.println("  the user closes it");
                activity.findViewById(R.id.close).performClick();
            }
            Intent next = Host.started(activity);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }

        // the service's first page sets its cookies and finishes loading
        SherlockActionBar main = (SherlockActionBar) activity;
        Host.cookies("user_id=reader01", "premiumID=mnc", "font_size=medium", "auto_login=true");
        WebView webView = main.webView;
        Host.page(main, Host.js(main));

        System.out.println("shown: SherlockActionBar");
        System.out.println("  action bar title: " + main.title.getText());
        for (Button button : new Button[] {main.btn_home, main.btn_refresh, main.btn_search, main.btn_setting}) {
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("  visible button: " + main.getResources().getResourceEntryName(button.getId())
                        + " (icon U+" + Integer.toHexString(button.getText().charAt(0)).toUpperCase() + ")");
            }
        }
        System.out.println("  WebView URL: " + webView.getUrl());
        System.out.println("  dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? "none" : "shown"));
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
