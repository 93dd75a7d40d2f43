/*
 * Runs the main screen much as a user would. Cookies are set through CookieManager, and pages
 * "finish loading" when Host calls the WebViewClient's start and finish callbacks. Button and menu
 * clicks are observed through Host.js, the last URL loaded into the WebView, which is a
 * "javascript:" call for each page-script action. The tests cover the action bar's title and
 * button icons for each page kind, the version check, storage permissions, member info, back-key
 * handling, where links open, the launcher alias switch and logging out on exit.
 */
package com.rennemex.mncviewer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Jobs 3 to 9 and 13 to 16: the main screen, run as a user runs it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Button labels are glyph strings from resources, so an icon is checked by comparing the
     * button's text with its resource string.
     */
    private static String icon(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int shown(View view) {
        return view.getVisibility();
    }

    @Test
    public void mainScreenLoadsServiceWithBridgeAndAsksStorage() {
        // At start the screen loads the service address, registers the bridge, never allows mixed
        // content, puts its buttons in a custom action bar view with the icon font, and asks for
        // write storage permission.
        SherlockActionBar a = Host.main();
        assertEquals(CommonUtilities.getServiceAddr(), Host.js(a));
        assertTrue(Host.web(a).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        assertSame(a.btn_setting, a.getActionBar().getCustomView().findViewById(R.id.btn_setting));
        assertSame(a.font, a.btn_home.getTypeface());
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void versionCheckOffersUpdateOnlyForNewerMarketVersion() {
        // With the installed version as Robolectric reports it, the check toasts that the app is
        // up to date and shows no dialog.
        Host.main();
        assertEquals("최신 버전입니다.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Changing the versionName the package manager reports for the app itself makes the next
        // start show the update dialog. Its positive button opens the market page for the package,
        // and its negative button keeps the current version with a toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.2.2";
        SherlockActionBar a = Host.main();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트 안내", shadowOf(update).getTitle());
        Host.press(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.rennemex.mncviewer", Host.next(a).getDataString());
        Host.press(update, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("기존 버전으로 사용합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionLookupThatHangsOrFailsLetsTheScreenStart() throws Exception {
        // Installs a default TLS socket factory whose server check waits up to 30 s on this latch
        // and then rejects, so any HTTPS lookup through HttpsURLConnection first hangs and then
        // fails. The first start must return within 15 s while the lookup hangs; after the
        // release, the second start meets a lookup that fails at once. Neither start may show a
        // dialog or a toast.
        CountDownLatch answer = new CountDownLatch(1);
        SSLContext store = SSLContext.getInstance("TLS");
        store.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    answer.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
                throw new CertificateException("the market gave no answer");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLSocketFactory standard = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(store.getSocketFactory());
        try {
            long start = System.currentTimeMillis();
            Host.main();
            assertTrue(System.currentTimeMillis() - start < 15000);
            answer.countDown();
            Host.main();
        } finally {
            answer.countDown();
            HttpsURLConnection.setDefaultSSLSocketFactory(standard);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionAnswerToastsOrLeadsToSettings() {
        SherlockActionBar a = Host.main();
        String[] asked = {WRITE_EXTERNAL_STORAGE};
        // A granted answer shows a toast. A denied one shows a dialog whose positive button opens
        // this app's details page in system settings.
        a.onRequestPermissionsResult(MyApplication.PERMISSIONS_REQUEST_STROAGE, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("서비스 이용 가능.", ShadowToast.getTextOfLatestToast());

        a.onRequestPermissionsResult(MyApplication.PERMISSIONS_REQUEST_STROAGE, asked, new int[] {PackageManager.PERMISSION_DENIED});
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = Host.next(a);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rennemex.mncviewer", settings.getDataString());
    }

    @Test
    public void contentPageFetchesItsArticle() {
        // Host.article loads home, then the content page, and polls until the article's details
        // arrive. The getImage_url parameter ends up in img_url. A content page shows the news
        // title and the list icon, and attaches the bottom buttons to webViewMain.
        SherlockActionBar a = Host.main();
        Host.article(a, Host.PAPER + "&getImage_url=" + Host.PAPER_IMAGE);
        assertEquals("뉴스", a.title.getText().toString());
        assertEquals(icon(R.string.fa_list), a.btn_search.getText().toString());
        assertSame(a.webViewMain, a.bottomButtons.getParent());
        assertEquals("mnc", a.mApp.getmID());
        Article article = a.mApp.getArticle();
        assertEquals("5001", article.getNews_id());
        assertEquals("지역 경제 회복세", article.getTitle());
        assertEquals("12,40,300,420", article.getCoordinate());
        assertEquals("5002", article.getNext_id());
        assertEquals(Host.PAPER_IMAGE, a.img_url);
    }

    @Test
    public void pageKindsSetTitleAndButtons() {
        // The value of the "url=" parameter picks the page kind. Home shows the scrap title, hides
        // the home button, shows the repeat icon and has no bottom bar. The card list shows the
        // index title and shows home. A content tab sets paging state "CONTENT_TAB", turns home
        // into a back arrow and hides search. The bookmark list shows the list icon on settings,
        // and a bookmark view hides settings. A notice page and a plain content page both leave
        // the state at "CONTENT".
        SherlockActionBar a = Host.main();
        Host.page(a, Host.PAGE + "home");
        assertEquals("주요 신문 스크랩", a.title.getText().toString());
        assertEquals(View.INVISIBLE, shown(a.btn_home));
        assertEquals(icon(R.string.fa_repeat), a.btn_search.getText().toString());
        assertNull(a.bottomButtons.getParent());

        Host.page(a, Host.PAGE + "card_list&id=mnc");
        assertEquals("목차", a.title.getText().toString());
        assertEquals(View.VISIBLE, shown(a.btn_home));
        assertEquals(icon(R.string.fa_search), a.btn_search.getText().toString());
        assertEquals(icon(R.string.fa_cog), a.btn_setting.getText().toString());

        Host.page(a, Host.PAGE + "content_tab&id=mnc");
        assertEquals("CONTENT_TAB", a.PAGING_STATE);
        assertEquals(icon(R.string.fa_arrow_left), a.btn_home.getText().toString());
        assertEquals(View.INVISIBLE, shown(a.btn_search));

        Host.page(a, Host.PAGE + "bookmark&id=mnc");
        assertEquals("북마크 목록", a.title.getText().toString());
        assertEquals(icon(R.string.fa_list), a.btn_setting.getText().toString());

        Host.page(a, Host.PAGE + "bookmark_view&id=mnc");
        assertEquals("북마크 뉴스", a.title.getText().toString());
        assertEquals(View.INVISIBLE, shown(a.btn_setting));

        for (String other : new String[] {CommonUtilities.DOMAIN + "/v2_1/notice.php?url=notice", Host.PAGE + "content&id=mnc"}) {
            Host.page(a, other);
            assertEquals("CONTENT", a.PAGING_STATE);
        }
    }

    @Test
    public void pageWithoutKindFollowsPremiumCookie() {
        // With an empty premiumID cookie, the bare service address shows the service title with
        // all four buttons hidden. Once the cookie is set, a login page shows the home title and
        // the settings button.
        SherlockActionBar a = Host.main("premiumID=");
        Host.page(a, CommonUtilities.getServiceAddr());
        assertEquals("모바일 뉴스 클리핑", a.title.getText().toString());
        for (Button button : new Button[] {a.btn_home, a.btn_refresh, a.btn_search, a.btn_setting}) {
            assertEquals(View.INVISIBLE, shown(button));
        }

        Host.cookies("premiumID=mnc");
        Host.page(a, CommonUtilities.getServiceAddr() + "&login=1");
        assertEquals("주요 신문 스크랩", a.title.getText().toString());
        assertEquals(View.VISIBLE, shown(a.btn_setting));
    }

    @Test
    public void actionBarButtonsCallPageScript() {
        // On a content page, home calls home_page() and refresh reloads the page. Search calls
        // search_zone() after the content page has finished loading again. On a content tab, the
        // home button goes back in history instead.
        SherlockActionBar a = Host.main();
        Host.article(a, Host.PAPER);
        a.btn_home.performClick();
        assertEquals("javascript:home_page()", Host.js(a));
        a.btn_refresh.performClick();
        assertEquals("javascript:window.location.reload()", Host.js(a));
        Host.page(a, Host.PAPER);
        a.btn_search.performClick();
        assertEquals("javascript:search_zone()", Host.js(a));

        Host.page(a, Host.PAGE + "content_tab&id=mnc");
        a.btn_home.performClick();
        assertEquals("javascript:history.back()", Host.js(a));
    }

    @Test
    public void bookmarkButtonOnlyForMsip() {
        // The list URL is stored URL-encoded, as a cookie value would be.
        String list = URLEncoder.encode(Host.PAGE + "card_list", StandardCharsets.UTF_8);
        // For user "msip", the settings button on a content page becomes a bookmark calling
        // bookmark_page(). On the bookmark list it calls page_href with the cookie value still
        // encoded, and no popup opens.
        SherlockActionBar a = Host.main("user_id=msip", "list_url=" + list);
        Host.article(a, Host.PAPER);
        assertEquals(icon(R.string.fa_bookmark), a.btn_setting.getText().toString());
        a.btn_setting.performClick();
        assertEquals("javascript:bookmark_page()", Host.js(a));

        Host.page(a, Host.PAGE + "bookmark&id=mnc");
        a.btn_setting.performClick();
        assertEquals("javascript:page_href('" + list + "')", Host.js(a));
        assertNull(a.popupWindow);
    }

    @Test
    public void settingsPopupSetsFontAndLogsOut() {
        // The popup highlights the font button that matches the font_size=medium cookie in
        // 0xff0066ff. Choosing big calls cookie_font('big'), moves the highlight and closes the
        // popup. Logging out from a content page calls logout() and detaches the bottom bar.
        SherlockActionBar a = Host.main();
        Host.page(a, Host.PAGE + "home");
        a.btn_setting.performClick();
        assertTrue(a.popupWindow.isShowing());
        View menu = a.popupWindow.getContentView();
        assertEquals(0xff0066ff, ((Button) menu.findViewById(R.id.font_middle)).getCurrentTextColor());
        assertFalse(0xff0066ff == ((Button) menu.findViewById(R.id.font_big)).getCurrentTextColor());

        menu.findViewById(R.id.font_big).performClick();
        assertEquals("javascript:cookie_font('big')", Host.js(a));
        assertEquals(0xff0066ff, ((Button) menu.findViewById(R.id.font_big)).getCurrentTextColor());
        assertFalse(a.popupWindow.isShowing());

        Host.page(a, Host.PAPER);
        a.btn_setting.performClick();
        a.popupWindow.getContentView().findViewById(R.id.logout).performClick();
        assertEquals("javascript:logout()", Host.js(a));
        assertNull(a.bottomButtons.getParent());
    }

    @Test
    public void memberInfoShowsServiceAnswer() {
        // Read permission is granted before the start so member info can proceed. The dialog is
        // polled for because it fills from the service's answer for "msip", and its exit view
        // dismisses it.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        SherlockActionBar a = Host.main("user_id=msip");
        Host.page(a, Host.PAGE + "home");
        a.btn_setting.performClick();
        a.popupWindow.getContentView().findViewById(R.id.custom_info).performClick();
        Host.until(() -> a.customDialog.isShowing());
        assertEquals("msip", a.customDialog.user_id.getText().toString());
        assertEquals("모바일서비스", a.customDialog.user_name.getText().toString());
        assertEquals("2.2.3", a.customDialog.version.getText().toString());
        assertEquals("2019-03-04", a.customDialog.reg_date.getText().toString());
        a.customDialog.view_exit.performClick();
        assertFalse(a.customDialog.isShowing());
    }

    @Test
    public void memberInfoWithoutPermissionAsksForIt() {
        // Without read permission, asking for member info requests it instead of showing the
        // dialog.
        SherlockActionBar a = Host.main();
        Host.page(a, Host.PAGE + "home");
        a.btn_setting.performClick();
        a.popupWindow.getContentView().findViewById(R.id.custom_info).performClick();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void backGoesBackThenAsksToQuit() {
        // With two history entries, the first back press goes back once. The second finds nothing
        // left and asks to quit; confirming finishes the activity and toasts a farewell.
        SherlockActionBar a = Host.main();
        Host.page(a, Host.PAGE + "home");
        Host.page(a, Host.PAGE + "card_list");
        a.onBackPressed();
        assertEquals(1, Host.web(a).getGoBackInvocations());
        a.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("종료", shadowOf(quit).getTitle());
        Host.press(quit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("이용해 주셔서 감사합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterWindowGoesBackAgain() throws InterruptedException {
        // With three history entries, one goBack still leaves history behind. The 1.6 s pause puts
        // the second press well after the first, and it goes back again with no quit dialog.
        SherlockActionBar a = Host.main();
        Host.page(a, Host.PAGE + "home");
        Host.page(a, Host.PAGE + "card_list");
        Host.page(a, Host.PAPER);
        a.onBackPressed();
        Thread.sleep(1600);
        a.onBackPressed();
        assertEquals(2, Host.web(a).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceLinksStayOthersOpenOutside() {
        // A service page link is taken over by the client (true) and loaded into the WebView. A
        // preview page on the service domain and an outside link, each set as a tapped anchor,
        // open in an ACTION_VIEW intent and leave the WebView's URL as it was.
        SherlockActionBar a = Host.main();
        WebView view = a.webView;
        String article = Host.PAGE + "card_list&id=mnc";
        assertTrue(Host.web(a).getWebViewClient().shouldOverrideUrlLoading(view, article));
        assertEquals(article, Host.js(a));

        for (String link : new String[] {CommonUtilities.DOMAIN + "/v2_1/preview.php?id=7", "https://other.example/news/1"}) {
            Host.web(a).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
            Host.web(a).getWebViewClient().shouldOverrideUrlLoading(view, link);
            Intent outside = Host.next(a);
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(link, outside.getDataString());
            assertEquals(article, Host.js(a));
        }

        String redirect = "https://other.example/news/2";
        // A further outside URL also opens outside in a view intent.
        Host.web(a).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
        assertEquals(redirect, Host.next(a).getDataString());
    }

    @Test
    public void gbprSwitchesLauncherAliasAndRestartsOnce() {
        // A "gbpr" premium cookie on the home page enables the gbpr launcher alias, disables the
        // default one and restarts the intro in a new task. A later gbpr home page starts nothing
        // more. Switching the cookie to "mnc" swaps the aliases back and leaves the "isRestart"
        // preference true.
        PackageManager pm = app.getPackageManager();
        ComponentName gbpr = new ComponentName(app, GbprLauncherAlias.class);
        ComponentName standard = new ComponentName(app, DefaultLauncherAlias.class);
        SherlockActionBar a = Host.main("premiumID=gbpr");
        Host.page(a, Host.PAGE + "home");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(gbpr));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(standard));
        Intent restart = Host.next(a);
        assertEquals(IntroActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Host.page(a, Host.PAGE + "home&id=gbpr");
        assertNull(Host.next(a));

        Host.cookies("premiumID=mnc");
        Host.page(a, Host.PAGE + "home&id=mnc");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(gbpr));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(standard));
        assertTrue(a.getSharedPreferences("isRestart", 0).getBoolean("isRestart", false));
    }

    @Test
    public void exitLogsOutWithoutAutoLogin() {
        // With auto_login=false, destroying the screen loads logout().
        Host.cookies("user_id=reader01", "premiumID=mnc", "auto_login=false");
        ActivityController<SherlockActionBar> controller = Robolectric.buildActivity(SherlockActionBar.class).setup();
        Host.page(controller.get(), Host.PAGE + "home");
        // pause, stop and destroy run the screen's full teardown in order, which is when the exit
        // logout is decided.
        controller.pause().stop().destroy();
        assertEquals("javascript:logout()", Host.js(controller.get()));

        // With auto_login=true, and again with no cookies at all and no page loaded, the last URL
        // stays the start address, so no logout was loaded.
        Host.cookies("auto_login=true");
        controller = Robolectric.buildActivity(SherlockActionBar.class).setup();
        Host.page(controller.get(), Host.PAGE + "home");
        controller.pause().stop().destroy();
        assertEquals(CommonUtilities.getServiceAddr(), Host.js(controller.get()));

        CookieManager.getInstance().removeAllCookies(null);
        controller = Robolectric.buildActivity(SherlockActionBar.class).setup();
        controller.pause().stop().destroy();
        assertEquals(CommonUtilities.getServiceAddr(), Host.js(controller.get()));
    }
}
