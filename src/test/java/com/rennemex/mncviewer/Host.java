package com.rennemex.mncviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the host's and the page's part for the tests (NOTES: the WebView loads nothing). */
final class Host {
    static final String PAGE = CommonUtilities.DOMAIN + "/v2_1/index.php?url=";
    static final String PAPER = PAGE + "content&id=mnc&news_id=5001&scrapBookNo=101";
    static final String ONLINE = PAGE + "content&id=mnc&news_id=5002&scrapBookNo=101";
    static final String PAPER_IMAGE = CommonUtilities.DOMAIN + "/images/paper_1.png";
    static final String MISSING_IMAGE = CommonUtilities.DOMAIN + "/images/none.png";

    /** The service's cookies, as its pages set them. */
    static void cookies(String... cookies) {
        for (String cookie : cookies) CookieManager.getInstance().setCookie(CommonUtilities.DOMAIN, cookie);
    }

    /** The main screen as the app starts it, with a logged-in reader's cookies. */
    static SherlockActionBar main(String... cookies) {
        // each test gets a new data folder, while Glide and FileProvider keep the first in statics
        Glide.tearDown();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        cookies("user_id=reader01", "premiumID=mnc", "font_size=medium", "auto_login=true");
        cookies(cookies);
        return Robolectric.buildActivity(SherlockActionBar.class).setup().get();
    }

    static ShadowWebView web(SherlockActionBar activity) {
        return shadowOf(activity.webView);
    }

    /** A page of the service finishes loading in the WebView. */
    static void page(SherlockActionBar activity, String url) {
        WebView view = activity.webView;
        web(activity).pushEntryToHistory(url);
        web(activity).getWebViewClient().onPageStarted(view, url, null);
        web(activity).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** A content page whose article details have arrived from the service. */
    static void article(SherlockActionBar activity, String url) {
        page(activity, PAGE + "home");
        page(activity, url);
        until(() -> activity.mApp.getArticle().getTitle() != null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The next activity started, passing over the system's permission requests; null for none. */
    static Intent next(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        until(() -> next[0] != null || (next[0] = next(activity)) != null);
        return next[0];
    }

    /** The intent a share chooser that the app started carries. */
    static Intent shared(Activity activity) {
        return started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** The "공유 방법 선택" (share method) menu, once shown. */
    static AlertDialog shareMenu() {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "공유 방법 선택".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The files saved under the app's Mobile_Viewer folder. */
    static File[] saved(Activity activity) {
        File[] files = activity.getExternalFilesDir("/Mobile_Viewer").listFiles();
        return files == null ? new File[0] : files;
    }

    static String js(SherlockActionBar activity) {
        return web(activity).getLastLoadedUrl();
    }
}
