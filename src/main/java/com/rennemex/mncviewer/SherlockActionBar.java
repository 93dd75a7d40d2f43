/*
 * Hosts a news reader built around a single WebView whose pages drive a custom action bar, a
 * settings popup, swipe navigation and a bottom share/save bar. onCreate loads the service
 * address, and ShowWebViewClient.onPageFinished reads each finished URL and the back/forward
 * history to set PAGING_STATE and call setting_actionbar. Cookies read through getCookie carry the
 * user id, font size, list URL and image URLs between the page and the native code. Native buttons
 * mostly act by injecting javascript: calls that the page is expected to define. Images are saved
 * by Download_Image tasks, through a public folder up to Android 10 and through MediaStore
 * Downloads after that.
 */
package com.rennemex.mncviewer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SherlockActionBar extends Activity implements View.OnClickListener,
        GestureDetector.OnDoubleTapListener {
    WebView webView;
    /**
     * URL of the history entry just before the current one; onPageFinished sets it and compares it
     * with the new URL to decide whether the page was reached by extending the previous URL.
     */
    String webBackup;
    ShareDialog shareDialog;
    CustomDialog customDialog;
    Context context;
    AsyncTask<Void, Void, Void> mRegisterTask;
    final String MAIN_TITLE = "모바일 뉴스 클리핑";
    /**
     * Current page kind as an uppercase word (HOME, MAIN, ARTICLE, CONTENT, CONTENT_TAB, BOOKMARK,
     * BOOKMARK_VIEW) or empty before the first tracked page; button handlers and swipe gestures
     * branch on it.
     */
    String PAGING_STATE = "";
    /**
     * True while the WebView scale differs from the scale read in onCreate; dispatchTouchEvent
     * uses it to keep swipes from firing while the user is zoomed in.
     */
    boolean zoomInOut = false;
    boolean btnBackState = false;
    Timer timer = new Timer();
    int SDK_INT = Build.VERSION.SDK_INT;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Rebuilt after each handled page load in onPageFinished; dispatchTouchEvent reads its gesture
     * detector, so it must be non-null once PAGING_STATE becomes CONTENT.
     */
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * Scale captured right after WebView setup, used as the unzoomed reference in onScaleChanged.
     */
    private float initWebViewScale;

    Handler handler;
    Runnable runnable;
    /**
     * Set in onPageFinished from the history check: 1 for the first history entry, otherwise the
     * index of the previous URL inside the new one, so 0 means the new URL starts with the
     * previous one.
     */
    int flag;

    /**
     * Created anew each time showSeetingPopup runs; the custom_info, font and logout handlers
     * dismiss it, so they rely on the popup having been shown first.
     */
    PopupWindow popupWindow;

    /**
     * Icon font applied to the action bar buttons, so their text holds glyph strings from the fa_*
     * resources rather than words.
     */
    Typeface font;
    WebSettings webSettings;
    /**
     * Filled from a getImage_url= URL segment in onPageFinished and cleared when the URL has none;
     * imageSave prefers it over the img_url cookie.
     */
    String img_url = ""; // 이미지 다운로드 경로

    String id, regId, phoneNumber, device_info;

    /**
     * Shared article model: onPageFinished sets its ids, setArticleInfo fills the rest
     * asynchronously, and the save/share buttons and Download_Image read it.
     */
    private Article article;

    // Action Bar
    Button btn_home, btn_refresh, btn_search, btn_setting;
    TextView title;
    /**
     * Counts both popup shows and dismissals, so an even value means no settings popup is open and
     * the next tap should open one.
     */
    int toggleCnt = 0;
    LinearLayout webViewMain;
    LinearLayout bottomButtons;

    ImageButton	buttonSave;
    ImageButton	buttonShareArticle;

    /**
     * URL of the last list page, recorded when the bar switches to the article state.
     */
    private String article_pageURL = "";

    // 지면,텍스트 간
    private String gab, user_id = "", user_name = "", version = "", app_version = "";
    private String reg_date = "";
    private static String setting_url = "";

    // json parse
    JSONArray body = null;
    /**
     * Keys read from the first object of the member-info JSON body array in the custom_info
     * handler.
     */
    private static final String TAG_ID = "MNCid";
    private static final String TAG_NAME = "userName";
    private static final String TAG_VERSION = "MNCversion";
    private static final String TAG_REGDATE = "regDate";
    private static final String TAG_BODY = "body";

    String prev_next = "";

    // Android Query
    private AQuery aq = null;

    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    MyApplication mApp;

    public final int MY_PERMISSION_REQUEST = 1;

    /**
     * Cached storage-permission result; save actions read it instead of querying the system, and
     * the permission callback and settings dialog set it.
     */
    private boolean mPermissionCheck = false;

    /**
     * Order matters here: the layout must be set before findViewById, the web client before the
     * first load, and the font before findview_byid applies it to the action bar buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AQuery(this);
        article = new Article();

        mApp = (MyApplication) getApplication();

        // Both read and write storage permissions must already be granted for saves to run without
        // asking.
        mPermissionCheck = MyApplication.checkPermissions(SherlockActionBar.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && MyApplication.checkPermissions(SherlockActionBar.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

         setContentView(R.layout.webview_main);

        handler = new Handler();

        // Runtime permission requests exist only from Android 6.0; older versions grant at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyApplication.requestExternalPermissions(this);
        }


        // Runs before the WebView is set up and can hold the UI thread for up to three seconds
        // waiting for the market lookup.
        check_latest_version();

        // 초기화
        initialize();

        // webView 세팅
        webView = findViewById(R.id.webView);
        // The custom client is installed before setting_webview starts the first load, so that
        // load's callbacks already go through ShowWebViewClient.
        webView.setWebViewClient(new ShowWebViewClient());
        setting_webview();
        webView.setOnTouchListener(onSwipeTouchListener);
        webView.setLongClickable(true);
        // Read before any user zoom, so later scale changes can be compared against it.
        initWebViewScale = webView.getScale();

        // action bar settings
        View layout = getLayoutInflater().inflate(R.layout.sherlock, null);


        CookieSyncManager.createInstance(this);

        // The inflated sherlock layout replaces the default title and home icon, which is why both
        // are turned off after setCustomView.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Loaded from assets here because findview_byid, called next, applies it to every action
        // bar button.
        font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 액션바 버튼 아이디 연결
        findview_byid();
    }



    // 요청한 주소를 외부 앱으로 연다
    private void openWindow(WebView view, String url) {

        // Uses the WebView's own context to start an ACTION_VIEW intent, so the URL opens in
        // whatever external app handles it.
        Context context = view.getContext();
        @SuppressWarnings("deprecation")
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }



    // 마켓 버전 체크 (APK)
    private void check_latest_version() {
        // Compares the installed versionName with the market version string returned by
        // MarketVersion and either offers an update dialog or shows a short up-to-date toast.
        MarketVersion checkNewVersion = new MarketVersion();
        String packageName = this.getPackageName();
        String version = "";
        String LatestVersion = "";

        try {

            version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;

            // 마켓 응답은 3초까지만 기다림 (UI 스레드)
            LatestVersion = checkNewVersion.execute(packageName).get(3, TimeUnit.SECONDS);
            // A null result means the market lookup failed, and no dialog or toast is shown.
            if (LatestVersion == null) return; // 조회 실패

            // The two names are compared as plain strings, so the update dialog appears whenever
            // the market string sorts after the installed one.
            if (LatestVersion.compareTo(version) > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage("최신 버전으로 업데이트 하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        Toast.makeText(getApplicationContext(),"최신 버전으로 업데이트 합니다.",Toast.LENGTH_SHORT).show();
                                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                        marketLaunch.setData(Uri.parse("market://details?id=com.rennemex.mncviewer"));
                                        startActivity(marketLaunch);
                                    }
                                }).setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Toast.makeText(getApplicationContext(),
                                        "기존 버전으로 사용합니다.",
                                        Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        });
                // The dialog cannot be cancelled by back or outside touch, so the user has to pick
                // Yes or No.
                AlertDialog alert = builder.create();
                alert.setTitle("업데이트 안내");
                alert.show();
            } else {
                Toast.makeText(getApplicationContext(), "최신 버전입니다.", Toast.LENGTH_SHORT).show();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles only the storage request code; on success it enables saving, and on refusal it
     * explains why and offers the settings screen, while other codes go to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int reqeustCode, String[] permissions, int[] grantResults) {
        if( reqeustCode == MyApplication.PERMISSIONS_REQUEST_STROAGE ) {

            if ( MyApplication.verfyPermission( grantResults )) {
                mPermissionCheck = true;
                Toast.makeText(this, "서비스 이용 가능.", Toast.LENGTH_SHORT ).show();
            }
            else{
                showRequestPermissionDialog();
            }
        }
        else{
            super.onRequestPermissionsResult(reqeustCode, permissions, grantResults);
        }
    }



    /**
     * Shows a one-image notice dialog built from the first_tutorial layout with the permission
     * notice drawable.
     */
    private void showFirstRequestPermission(){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.first_tutorial);
        dialog.setTitle("서비스 안내");

        ImageView one = dialog.findViewById(R.id.fsv_one);
        one.setImageResource(R.drawable.permission_notice);

        dialog.show();
    }

    /**
     * Points the user to this app's details page in system settings, falling back to the general
     * application list when that screen cannot be opened.
     */
    private void showRequestPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SherlockActionBar.this);
        builder.setMessage("파일을 다운로드 하기 위한 권한입니다.\n지면기사를 저장하는 용도로 사용됩니다.\n설정에서 활성해 주세요.");
        builder.setPositiveButton("설정", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // 어플리케이션 정보 설정창으로 이동
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch( ActivityNotFoundException e ){
                    e.printStackTrace();
                    // 어플리케이션 목록으로 이동
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                }
                // The flag is set once the user picks the settings button, before any new
                // permission result is known.
                mPermissionCheck = true;
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**
     * Dialogs are dismissed and dropped here so none stays attached to the window after the
     * activity leaves the screen; the click handlers recreate them as needed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( customDialog != null ){
            customDialog.dismiss();
            customDialog = null;
        }
        if( shareDialog != null ){
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    /**
     * Cookie syncing follows the lifecycle: the manager is created on start, syncs while resumed
     * and stops on pause and destroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CookieSyncManager.createInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }



    /**
     * Stops cookie syncing and the timer, then logs the user out through the page when the
     * auto_login cookie holds false.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CookieSyncManager.getInstance().stopSync();
        timer.cancel();

        // getCookie returns an empty string rather than null, so this equals call works even with
        // no cookies at all.
        if(getCookie("auto_login").equals("false")){
            webView.loadUrl("javascript:logout()");
        }

    }

    // 특정 쿠키값 얻기
    public String getCookie(String name) {
        // Reads the cookies for the WebView's current URL and returns the value of the first pair
        // whose trimmed text starts with name. For example, with cookies "a=1; user_id=x7" and
        // name user_id, the trimmed pair "user_id=x7" matches and "x7" is returned. An empty
        // string comes back when there is no URL, no cookies, no matching pair, or a pair with no
        // value.
        String url = webView.getUrl();
        String cookies = url == null ? null : CookieManager.getInstance().getCookie(url);
        if (cookies == null) return "";
        String[] pairs = cookies.split(";");

        for (String pair : pairs) {
            // The test is on the start of the pair only, so a name that is the prefix of another
            // cookie name can match that cookie if it comes first.
            if (pair.trim().indexOf(name) == 0) {
                String[] nameValue = pair.trim().split("=");
                if (nameValue.length > 1) {
                    return nameValue[1];
                } else
                    return "";
            }
        }
        return "";
    }

    // Action Bar 해당 아이디와 연결
    private void findview_byid() {
        // The action bar views come from the custom view set in onCreate, so this must run after
        // setCustomView; all four bar buttons share the activity's onClick.
        title = findViewById(R.id.title);

        btn_home = findViewById(R.id.btn_home);
        btn_refresh = findViewById(R.id.btn_refresh);
        btn_search = findViewById(R.id.btn_search);
        btn_setting = findViewById(R.id.btn_setting);

        btn_home.setTypeface(font);
        btn_refresh.setTypeface(font);
        btn_search.setTypeface(font);
        btn_setting.setTypeface(font);

        btn_home.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        btn_setting.setOnClickListener(this);

        webViewMain = findViewById(R.id.webViewMain);
        bottomButtons = findViewById(R.id.bottomButtons);

        buttonSave = findViewById(R.id.buttonSave);
		buttonShareArticle = findViewById(R.id.buttonShareArticle);

        // 왼쪽 화살표 아이콘
        String fa_left_icon = getResources().getString(R.string.fa_arrow_circle_left);

        // 목록 아이콘
        String fa_list_icon = getResources().getString(R.string.fa_list);

        // 신문 아이콘
        String fa_news_paper_icon = getResources().getString(
                R.string.fa_news_paper_o);

        // 오른쪽 화살표 아이콘
        String fa_right_icon = getResources().getString(R.string.fa_arrow_circle_right);
    }

    // WebView 세팅
    private void setting_webview() {
        // JavaScript와 Android 간 브리지 등록
        webView.addJavascriptInterface(new WebAppInterface(this, mApp), "Android");

        // Mixed-content control exists from Android 5.0; with NEVER_ALLOW, an HTTPS page will not
        // load HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings = webView.getSettings();

        // JavaScript is required because nearly every native button acts by loading a javascript:
        // URL; wide viewport with overview mode fits the page to the screen width, and pinch zoom
        // is on without the on-screen controls.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // First page load; everything after this is driven by ShowWebViewClient callbacks.
        webView.loadUrl(CommonUtilities.getServiceAddr());
    }

    private void initialize() {
        context = getApplicationContext();
    }

    /**
     * One dispatcher for the action bar buttons and the settings popup items; most cases call a
     * page function through a javascript: URL instead of navigating natively.
     */
    @Override
    public void onClick(View v) {
        // _fullurl starts as the current URL up to its first &, and the btn_pager case may rebuild
        // it.
        String _url = webView.getUrl();
        String _fullurl = _url.split("&")[0];

        switch (v.getId()) {

            // <홈 버튼>
            case R.id.btn_home:

                // In the tablet article view the home button shows a back arrow, so it steps back
                // in page history instead of going home.
                if (PAGING_STATE.equals("CONTENT_TAB")) {
                    webView.loadUrl("javascript:history.back()");
                } else {
                    webView.loadUrl("javascript:home_page()");
                }
                Log.d("msg", "home - url : " + webView.getUrl());

                break;

            // Switches an article between paper (mode=1) and text (mode=0) views by rewriting the
            // mode parameter and loading the new URL through the page's page_href function.
            case R.id.btn_pager:

                // 지면/텍스트 모드 전환
                if (_url.contains("mode=") && gab.equals("true")) {
                    // The mode value is read from just after "mode=" to the end of the URL; for a
                    // URL ending "&mode=1" this gives 1, and the URL is reloaded with mode=0.
                    int indx_mode = Integer.valueOf(_url.substring(
                            _url.indexOf("mode=") + 5, _url.length()));
                    String newURL;
                    if (indx_mode == 1) { // 지면 -> 텍스트
                        Log.d("msg", "지면 -> 텍스트로 변경");
                        String icon_news_paper = getResources().getString(
                                R.string.fa_news_paper_o);
                        newURL = _url.replace("mode=1", "mode=0");
                        webView.loadUrl("javascript:page_href('" + newURL
                                + "')");

                    } else if (indx_mode == 0) { // 텍스트 -> 지면
                        Log.d("msg", "텍스트 -> 지면으로 변경");
                        String icon_paper = getResources().getString(
                                R.string.fa_file_text_o);
                        newURL = _url.replace("mode=0", "mode=1");
                        webView.loadUrl("javascript:page_href('" + newURL
                                + "')");
                    }
                } else if (_url.contains("mode=") && gab.equals("false")) {
                    Toast.makeText(getApplicationContext(),
                            "사용자 가공기사이므로 해당기능이 제공되지 않습니다.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    String icon_paper = getResources().getString(
                            R.string.fa_file_text_o);

                    // With no mode in the URL, the URL is cut before search_keyword or, failing
                    // that, before news_id, and mode=1 is appended; for example
                    // "index.php?url=content&id=a&news_id=5" becomes
                    // "index.php?url=content&id=a&mode=1".
                    if (_url.contains("&search_keyword")) {
                        _fullurl = _url.substring(0, _url.indexOf("&search_keyword"))
                                + "&mode=1"; // mode=1 -> 지면
                        webView.loadUrl("javascript:page_href('" + _fullurl + "')");
                    } else {
                        _fullurl = _url.substring(0, _url.indexOf("&news_id"))
                                + "&mode=1"; // mode=1 -> 지면
                        webView.loadUrl("javascript:page_href('" + _fullurl + "')");
                    }
                }
                break;

            // <새로고침 버튼>
            case R.id.btn_refresh:
                webView.loadUrl("javascript:window.location.reload()");
                break;

            // <검색 버튼>
            case R.id.btn_search:

                // On list or article pages the page first goes back to the list URL saved in the
                // list_url cookie; in every state the search_zone page function is then called.
                if (PAGING_STATE.equals("HOME") || PAGING_STATE.equals("MAIN")) {
                    webView.loadUrl("javascript:window.location.reload()");
                } else if (PAGING_STATE.equals("CONTENT")) {

                    String url = getCookie("list_url");
                    webView.loadUrl("javascript:page_href('" + url + "')");
                    Log.d("msg", "article_pageURL : " + article_pageURL);
                } else if (PAGING_STATE.equals("BOOKMARK")) {
                    String url = getCookie("list_url");
                    webView.loadUrl("javascript:page_href('" + url + "')");
                }
                webView.loadUrl("javascript:search_zone()");
                break;

            // <setting 버튼>
            case R.id.btn_setting:
                // The settings button means different things by state: share dialog on the tablet
                // article view, bookmark list or bookmark page for one particular user_id value,
                // and the settings popup otherwise.
                if (PAGING_STATE.equals("CONTENT_TAB")) { // 기사 본문 태블릿용
                    shareDialog = new ShareDialog(SherlockActionBar.this);
                    shareDialog.btn_save_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPermissionCheck) {
                                imageSave();
                            } else {
                                MyApplication.requestExternalPermissions(SherlockActionBar.this);
                            }
                            shareDialog.dismiss();
                        }
                    });
                    shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    shareDialog.show();
                } else if (PAGING_STATE.equals("BOOKMARK")
                        || PAGING_STATE.equals("BOOKMARK_VIEW")) {
                    // For that user_id, a page already showing bookmarks returns to the list from
                    // the list_url cookie, and any other page opens the bookmark page.
                    if (getCookie("user_id").equals("msip")) {
                        if (_url.contains("url=bookmark")) {
                            String url = getCookie("list_url");
                            webView.loadUrl("javascript:page_href('" + url + "')");

                        } else {
                            webView.loadUrl("javascript:bookmark_page()");
                        }
                    }
                } else {
                    if (PAGING_STATE.equals("ARTICLE") || PAGING_STATE.equals("CONTENT")) {
                        if (getCookie("user_id").equals("msip")) {
                            if (_url.contains("url=bookmark")) {
                                String url = getCookie("list_url");
                                webView.loadUrl("javascript:page_href('" + url + "')");
                            } else {
                                webView.loadUrl("javascript:bookmark_page()");

                            }
                        } else {
                            showSeetingPopup(v);
                        }
                    } else {
                        showSeetingPopup(v);
                    }
                }
                break;

            // * 회원 정보 팝업 (아이디, 사용자명, 버전, 등록일)
            case R.id.custom_info:
                // Fetches member details for the user_id cookie and shows them in CustomDialog;
                // the fetch only starts once read-storage permission is held, and otherwise
                // permission is requested with the storage code handled in
                // onRequestPermissionsResult.
                user_id = getCookie("user_id");

                customDialog = new CustomDialog(SherlockActionBar.this);

                setting_url = CommonUtilities.getMemberInfoAddr() + "?id=" + user_id;

                if( MyApplication.checkPermissions(SherlockActionBar.this, Manifest.permission.READ_EXTERNAL_STORAGE ) ){
                    aq.ajax(setting_url, JSONObject.class,
                            new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url,
                                                     JSONObject object, AjaxStatus status) {

                                    // Only a non-null body with HTTP 200 is used; any other
                                    // response leaves the dialog unshown and the popup open.
                                    if (object != null	&& status.getCode() == 200) {

                                        try {

                                            body = object.getJSONArray(TAG_BODY);
                                            Log.d("msg ajax setting",
                                                    body.toString());
                                            JSONObject c = body
                                                    .getJSONObject(0);

                                            user_id = c.getString(TAG_ID);
                                            user_name = c.getString(TAG_NAME);
                                            version = c.getString(TAG_VERSION);
                                            reg_date = c.getString(TAG_REGDATE);

                                            customDialog.user_id
                                                    .setText(user_id);
                                            customDialog.user_name
                                                    .setText(user_name);
                                            customDialog.version
                                                    .setText(version);
                                            customDialog.reg_date
                                                    .setText(reg_date);

                                            String fa_close = getResources()
                                                    .getString(
                                                            R.string.fa_times_circle);
                                            customDialog.view_exit
                                                    .setText(fa_close);
                                            customDialog.view_exit
                                                    .setTypeface(font);
                                            customDialog.view_exit
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            customDialog
                                                                    .dismiss();
                                                        }

                                                    });

                                            customDialog.getWindow()
                                                    .setBackgroundDrawable(
                                                            new ColorDrawable(Color.TRANSPARENT));
                                            customDialog.show();
                                            // The popup is dismissed only after the dialog is
                                            // shown, so a failed request leaves it open.
                                            popupWindow.dismiss();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } // End of if
                                }
                            });
                }else{
                    ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, MyApplication.PERMISSIONS_REQUEST_STROAGE);
                }
                break;

            // * setting 기능 팝업 ()
            // 1. font size

            // 큰 글자 크기
            case R.id.font_big:
                // Calling findViewById on the tapped view returns the view itself when the id
                // matches, so the tapped size button is highlighted before the page stores the
                // size in a cookie.
                Button big = v.findViewById(R.id.font_big);
                big.setTextColor(Color.parseColor("#0066ff"));
                webView.loadUrl("javascript:cookie_font('big')");
                popupWindow.dismiss();
                break;
            // 중간 글자 크기
            case R.id.font_middle:
                Button middle = v.findViewById(R.id.font_middle);
                middle.setTextColor(Color.parseColor("#0066ff"));
                webView.loadUrl("javascript:cookie_font('medium')");
                popupWindow.dismiss();
                break;
            // 작은 글자 크기
            case R.id.font_small:
                Button small = v.findViewById(R.id.font_small);
                small.setTextColor(Color.parseColor("#0066ff"));
                webView.loadUrl("javascript:cookie_font('small')");
                popupWindow.dismiss();
                break;

            // 2. 로그아웃
            case R.id.logout:
                // Besides the page logout, the bottom bar is hidden and detached from the layout;
                // a later content page puts it back through setting_actionbar.
                webView.loadUrl("javascript:logout()");
                bottomButtons.setVisibility(View.INVISIBLE);
                webViewMain.removeView(bottomButtons);
                popupWindow.dismiss();

                break;

            default:
                break;
        }
    }

    // 앱 버전명 반환
    @SuppressWarnings("deprecation")
    public static String getVersionName(Context context) {
        // Returns the installed versionName, or null when the package cannot be found.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 설정 popup 출력
    @SuppressWarnings("deprecation")
    private void showSeetingPopup(View v) {
        // Opens or closes the settings popup below the pressed button, based on whether toggleCnt
        // is even or odd.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.setting_menu, null);
        Button btn_custom = v.findViewById(R.id.custom_info);
        Button btn_logout = v.findViewById(R.id.logout);

        popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setOutsideTouchable(true);
        // Counting dismissals keeps toggleCnt in step when the popup closes by an outside touch or
        // a menu item, not only by pressing the button again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                toggleCnt++;
            }
        });

        // For example, starting at 0: a tap shows the popup and makes it 1, an outside dismiss
        // makes it 2, and the next tap shows it again.
        if (toggleCnt % 2 == 0) {

            load_font_size(popupView); // 폰트 크기 설정
            popupWindow.showAsDropDown(v);
            toggleCnt++;
        } else
            popupWindow.dismiss();
    }

    // * 이미지 저장
    public void imageSave() {

        // img_url : image urls
        Log.d("TEST", img_url);

        // 지면 기사인 경우 [ 캐시 쿠키 getImage_url ] 값으로 다운로드 처리
        if (img_url.length() != 0) {

            // For a paper article, only the single image from the URL parameter is saved; the
            // toast appears as soon as the task is started.
            new Download_Image().execute(img_url);
            Toast.makeText(getApplicationContext(), "이미지 저장완료",
                    Toast.LENGTH_SHORT).show();
        }
        // 텍스트 기사인 경우 [ 본문페이지 getCookie('img_url')값으로 다운로드 처리 ]
        else {
            // 이미지 배열로 가져오기
            String split_url[] = URLDecoder.decode(getCookie("img_url")).split(",");
            // One Download_Image task is started for each comma-separated URL in the URL-decoded
            // img_url cookie.
            for (int i = 0; i < split_url.length; i++) {
                new Download_Image().execute(split_url[i]);
            }
            Toast.makeText(getApplicationContext(), "총 " + split_url.length
                    + " 개의 이미지가 저장되었습니다.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    // 웹뷰 세팅 정보값 반환 [폰트크기 // 이미지표시]
    private String get_setting_value(String[] set_array) {
        // Scans the entries for font_size and display_type, drops their first 11 or 14 characters,
        // and joins the two values with an underscore. For example, entries " font_size=big" and "
        // display_type=img", with the leading space left by splitting a cookie string on ";", give
        // "big_img"; a missing key leaves an empty part.
        String font_size = "", display_type = "";
        for (int i = 0; i < set_array.length; i++) {
            if (set_array[i].contains("font_size")) {
                font_size = set_array[i].substring(11);
            }

            if (set_array[i].contains("display_type")) {
                display_type = set_array[i].substring(14);
            }
        }
        return font_size + "_" + display_type;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only on content pages that are not zoomed, a copy of each touch is passed to the swipe
        // gesture detector, and normal dispatch continues either way, so swipes never block page
        // touches.
        if ( PAGING_STATE == "CONTENT" && !zoomInOut) {
            GestureDetector gd = onSwipeTouchListener.getGestureDetector();
            gd.onTouchEvent(MotionEvent.obtain(ev));
        }
        return super.dispatchTouchEvent( ev );
    }

    // premiumID 쿠키에 따라 런처 앱 이름 전환
    private void checkCustomAppName(){

        // Switches the launcher entry between two activity aliases depending on whether the
        // premiumID cookie is gbpr.
        String premiumID = getCookie("premiumID");
        if( premiumID != null ){

            ComponentName gbprComp = new ComponentName(this, GbprLauncherAlias.class);
            ComponentName defaultComp = new ComponentName(this, DefaultLauncherAlias.class );


            // DONT_KILL_APP keeps the process running while the alias flips.
            if(premiumID.equals("gbpr")){//신문스크랩뷰어로 변경
                getPackageManager().setComponentEnabledSetting(gbprComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(defaultComp,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                Log.d("msg", "신문스크랩뷰어 앱이름 설정");

                SharedPreferences isRestart = getSharedPreferences("isRestart",MODE_PRIVATE );
                // The isRestart preference defaults to true, so the first switch to gbpr shows a
                // notice, stores false and launches IntroActivity in a new task; later visits skip
                // that.
                if( isRestart.getBoolean("isRestart",true)){
                    //앱실행시 최초 한번 실행
                    Toast.makeText(getApplicationContext(), "앱 이름 변경완료!\n(앱이 재시작됩니다.)", Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = getSharedPreferences("isRestart",MODE_PRIVATE).edit();
                    editor.putBoolean("isRestart",false);
                    editor.commit();

                    Intent intent = new Intent(this, IntroActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity(intent);
                }
            }
            else{
                getPackageManager().setComponentEnabledSetting(gbprComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(defaultComp,PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Log.d("msg", "MNCViewer 앱이름 설정");
                // Storing true again means that a later switch back to gbpr restarts once more.
                SharedPreferences.Editor editor = getSharedPreferences("isRestart",MODE_PRIVATE).edit();
                editor.putBoolean("isRestart",true);
                editor.commit();
            }
        }
    }

    // * 상세정보 설정
    private void setArticleInfo() {

        // article contents 세팅
        final String cookieID = getCookie("premiumID");
        // The request URL carries the premiumID cookie, the scrap book number and the news id, for
        // example "<premium address>?id=abc&scrapBookNo=3&news_id=77".
        String article_url = CommonUtilities.getPremiumAddr()+ "?id=" + cookieID;
        article_url += "&scrapBookNo=" + article.getScrapBookNo();
        article_url += "&news_id=" + article.getNews_id();

        aq.ajax(article_url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {

                // Runs asynchronously after the call returns. getString fields throw JSONException
                // when missing, which stops the filling partway, while optString fields default to
                // an empty string.
                if (object != null && status.getCode() == 200) {
                    try {

                        article.setPart_name(object.getJSONObject("header").getString("part_name"));
                        article.setPrev_id(object.getJSONObject("header").getString("prev_id"));
                        article.setNext_id(object.getJSONObject("header").getString("next_id"));

                        article.setTitle(object.getJSONObject("body").getString("title"));
                        article.setContent(object.getJSONObject("body").getString("content"));
                        article.setOut_link_path(object.getJSONObject("body").optString("out_link_path", ""));
                        article.setMedia_name(object.getJSONObject("body").getString("media_name"));
                        article.setPaper(object.getJSONObject("body").optString("paper", ""));
                        article.setGetImage_url(object.getJSONObject("body").optString("getImage_url", ""));
                        article.setWriter(object.getJSONObject("body").getString("writer"));
                        article.setCoordinate(object.getJSONObject("body").getString("coordinate"));
                        article.setNews_contents(object.getJSONObject("body").optString("news_contents", ""));
                        article.setLink_url(object.getJSONObject("body").optString("link_url", ""));
                        article.setNews_date(object.getJSONObject("body").optString("news_date", ""));
                        article.setNewsTime(object.getJSONObject("body").optString("newsTime", ""));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    // 본문 url 변수값 분해
    private void divide_url(String[] url_spl) {
        // Each segment containing "id=" overwrites the id field with the segment minus that text,
        // so the last such segment wins.
        for (int i = 0; i < url_spl.length; i++) {
            if (url_spl[i].contains("id=")) {
                id = url_spl[i].replace("id=", "");

                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        int flag = SherlockActionBar.this.flag;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }
                };

                mRegisterTask.execute(null, null, null);
            }
        }
    }

    // 폰트 크기 조절
    @SuppressWarnings("unused")
    private void load_font_size(View rootView) {
        // Highlights the popup button that matches the font_size cookie; any value other than
        // small, medium or big leaves all three in their layout colour.
        CookieManager cookieManager = CookieManager.getInstance();
        Button small, middle, big;
        String cookieString = getCookie("font_size");
        small = rootView.findViewById(R.id.font_small);
        middle = rootView.findViewById(R.id.font_middle);
        big = rootView.findViewById(R.id.font_big);

        int result = -1;

        switch (cookieString) {
            case "small":
                result = 0;
                break;
            case "medium":
                result = 1;
                break;
            case "big":
                result = 2;
                break;
            default:
                result = -1;
                break;
        }

        switch (result) {
            case 0:
                small.setTextColor(Color.parseColor("#0066ff"));
                break;
            case 1:
                middle.setTextColor(Color.parseColor("#0066ff"));
                break;
            case 2:
                big.setTextColor(Color.parseColor("#0066ff"));
                break;
        }
    }

    // url String에서 특정 변수 획득
    private String getUrlVar(String varName) {
        // Returns the value of the first query parameter of the current URL named varName, or null
        // when it is absent.
        Uri uri = Uri.parse(webView.getUrl());
        String ret = null;

        for (String queryParameterName : uri.getQueryParameterNames()) {
            String queryParameterValue = uri.getQueryParameter(queryParameterName);

            if (queryParameterName.equals(varName)) {
                ret = queryParameterValue;
                break;
            }
        }
        return ret;
    }


    // 액션바 버튼 변경 상태값
    private void setting_actionbar(String param) {

        // 집모양 => fa_home
        String fa_home_icon = getResources().getString(R.string.fa_home);

        // 톱니바퀴 => fa_cog
        String fa_cog_icon = getResources().getString(R.string.fa_cog);

        // 새로고침 => fa_repeat
        String fa_refresh_icon = getResources().getString(R.string.fa_repeat);


        // Sets the title, button glyphs and visibility, and the bottom bar, for one page kind.
        // param is matched case-sensitively against lowercase names, and a value that matches none
        // changes nothing.
        if (param.equals("home") || param.equals("main")) {

            PAGING_STATE = "HOME";
            title.setText("주요 신문 스크랩");
            btn_refresh.setVisibility(View.INVISIBLE);
            btn_setting.setVisibility(View.VISIBLE);
            btn_home.setVisibility(View.INVISIBLE);
            btn_search.setVisibility(View.VISIBLE);
            btn_search.setText(fa_refresh_icon);
            btn_setting.setText(fa_cog_icon);
            btn_setting.setVisibility(View.VISIBLE);
            webViewMain.removeView(bottomButtons);
            bottomButtons.setVisibility(View.INVISIBLE);

        } else if (param.equals("article") || param.equals("card_list")) {


            PAGING_STATE = "ARTICLE";

            title.setText("목차");

            // 왼쪽 홈버튼 설정
            btn_home.setText(fa_home_icon);
            btn_home.setVisibility(View.VISIBLE);

            btn_refresh.setVisibility(View.VISIBLE);
            btn_search.setVisibility(View.VISIBLE);

            // search_icon 대체
            String fa_search_icon = getResources().getString(R.string.fa_search);


            btn_search.setText(fa_search_icon);
            // 설정버튼 설정
            set_btn_bookmark();
            webViewMain.removeView(bottomButtons);
            bottomButtons.setVisibility(View.INVISIBLE);

            // The list page's URL is recorded when the bar enters the article state.
            article_pageURL = webView.getUrl();

        } else if (param.equals("content")) {


            PAGING_STATE = "CONTENT";
            title.setText("뉴스");

            // 왼쪽 홈버튼 설정
            btn_home.setText(fa_home_icon);
            btn_home.setVisibility(View.VISIBLE);

            btn_refresh.setVisibility(View.VISIBLE);
            btn_search.setVisibility(View.VISIBLE);

            // list icon
            String fa_list_icon = getResources().getString(R.string.fa_list);

            btn_search.setText(fa_list_icon);
            set_btn_bookmark();

            //display bottom button
            if (bottomButtons.getParent() == null) webViewMain.addView(bottomButtons);
            // The bottom bar is added back only when it has no parent, because adding a view that
            // already has one throws.
            showBottomButton();

            // Listeners are set again on each entry into the content state; each press tints the
            // button, and refreshButtonBackHandler restores the colour after 500 ms.
            buttonShareArticle.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonShareArticle.setBackgroundColor(Color.rgb(3, 108, 168));
                    new Handler().postDelayed(new refreshButtonBackHandler(),500);
                    // A non-empty coordinate marks a paper article, which is shared as an image
                    // through the application object; other articles are shared as links.
                    if( !article.getCoordinate().equals("") ){ //지면기사
                        try {
                            mApp.shareArticle(SherlockActionBar.this, aq, article);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        mApp.shareOnlineArticle(SherlockActionBar.this);
                    }

                }

            } );

            buttonSave.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonSave.setBackgroundColor(Color.rgb(3, 108, 168));
                    new Handler().postDelayed(new refreshButtonBackHandler(),500);


                    // A null coordinate, as before setArticleInfo has filled the article, makes
                    // the press do nothing beyond the tint; an empty one shows a notice that only
                    // paper articles can be saved.
                    if( article.getCoordinate() != null ){
                        if( !article.getCoordinate().equals("")){

                            if (mPermissionCheck) {
                                imageSave();
                            }
                            else {
                                MyApplication.requestExternalPermissions(SherlockActionBar.this);
                            }

                        }else{
                            Toast.makeText(getApplicationContext(), "지면 기사만 이미지 저장이 가능합니다.", Toast.LENGTH_SHORT).show();
                        }
                    }



                }

            } );

        } else if (param.equals("content_tab")) {
            // The tablet article view hides every bar button except the left one, which shows a
            // back arrow that the home handler turns into history.back.
            PAGING_STATE = "CONTENT_TAB";
            String fa_left_icon = getResources().getString(
                    R.string.fa_arrow_left);

            // 왼쪽 홈버튼 설정
            btn_home.setText(fa_left_icon);

            btn_refresh.setVisibility(View.INVISIBLE);
            btn_setting.setVisibility(View.INVISIBLE);
            btn_home.setVisibility(View.VISIBLE);
            btn_search.setVisibility(View.INVISIBLE);
            showBottomButton();
        } else if (param.equals("bookmark")) {
            PAGING_STATE = "BOOKMARK";

            title.setText("북마크 목록");


            btn_home.setVisibility(View.VISIBLE);
            btn_refresh.setVisibility(View.VISIBLE);
            btn_search.setVisibility(View.INVISIBLE);
            btn_setting.setVisibility(View.VISIBLE);

            webViewMain.removeView(bottomButtons);
            bottomButtons.setVisibility(View.INVISIBLE);

            // 설정버튼 설정
            String fa_list_icon = getResources().getString(R.string.fa_list);
            btn_setting.setText(fa_list_icon);
        } else if (param.equals("bookmark_view")) {
            PAGING_STATE = "BOOKMARK_VIEW";

            title.setText("북마크 뉴스");

            btn_home.setVisibility(View.VISIBLE);
            btn_refresh.setVisibility(View.VISIBLE);
            btn_search.setVisibility(View.INVISIBLE);
            btn_setting.setVisibility(View.INVISIBLE);
            webViewMain.removeView(bottomButtons);
            bottomButtons.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 북마크 버튼 유효성 체크
    public void set_btn_bookmark() {
        // That particular user_id gets a bookmark glyph on the settings button; everyone else gets
        // the cog. Both cases keep the button visible.
        if (getCookie("user_id").equals("msip")) {
            String fa_bookmark_icon = getResources().getString(
                    R.string.fa_bookmark);
            btn_setting.setText(fa_bookmark_icon);
            btn_setting.setVisibility(View.VISIBLE);
        } else {
            String fa_cog_icon = getResources().getString(R.string.fa_cog);
            btn_setting.setText(fa_cog_icon);
            btn_setting.setVisibility(View.VISIBLE);
        }
    }

    // 1.5초 안에 back 버튼을 다시 누르면 종료 확인창 출력.
    private final long FINISH_INTERVAL_TIME = 1500;
    /**
     * Time of the last back press that did not open the exit dialog, in milliseconds.
     */
    private long backPressedTime = 0;

    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;

        // Two presses at most 1500 ms apart open the exit dialog; for example, presses at 10,000
        // and 11,200 ms are 1,200 ms apart, so the dialog appears. The first press of such a pair
        // has already gone back one page.
        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("종료");
            alert.setMessage("정말로 종료하시겠습니까?");
            alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    Toast.makeText(getApplicationContext(), "이용해 주셔서 감사합니다.",
                            Toast.LENGTH_SHORT).show();
                }
            });
            alert.setNegativeButton("아니요",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            alert.show();
        } else {
            // backPressedTime is not reset when the dialog opens, so only a press more than 1.5 s
            // after the last recorded one counts as a fresh first press.
            backPressedTime = tempTime;
            // BACK Button 이동
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    /**
     * These gesture callbacks only log; swiping is handled through OnSwipeTouchListener in
     * dispatchTouchEvent.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d("msg", "SherlockActionBar - onDoubleTap");
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d("msg", "SherlockActionBar - onDoubleTapEvent");
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d("msg", "SherlockActionBar - onSingleTapConfirmed");
        return false;
    }

    /**
     * Consumes any touch that reaches the activity unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Routes link clicks and turns each finished page into action bar state; isLoadCompleted makes
     * sure only the first onPageFinished after an onPageStarted is handled.
     */
    private class ShowWebViewClient extends WebViewClient {
        private boolean isLoadCompleted;
        private int callCnt;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoadCompleted = false;
            callCnt = 0;

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Marking the load as complete here means an onPageFinished that arrives before the
            // next onPageStarted is ignored.
            isLoadCompleted = true;

            // Links on the service domain load inside the WebView, except preview.php pages, which
            // open externally like links to other domains. Returning true means the WebView never
            // loads the URL on its own.
            if( url.startsWith( CommonUtilities.getDomainAddr() )) {
                if (url.contains("preview.php")) {
                    openWindow(view, url);

                } else {
                    webView.loadUrl(url);
                }
            }else{
                openWindow(view, url);

            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pushes cookies set by the page into storage so that getCookie sees them.
            CookieSyncManager.getInstance().sync();

            if( !isLoadCompleted ) {

                callCnt++;
                Log.d("msg", "onPageFinished " + callCnt + "번 호출");

                isLoadCompleted = true;
                view.getHitTestResult();

                // The back/forward list gives the current position and the previous URL that flag
                // and webBackup are based on.
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();

                if ( mWebBackForwardList.getSize()> 0) {
                    int listSize = mWebBackForwardList.getSize();

                    for (int i = 0; i < listSize; i++) {
                        mWebBackForwardList.getItemAtIndex(i);
                    }

                    try {
                        // Position 0 is the first history entry, with nothing to compare, so the
                        // URL is handled by the parameter-tracking branch below.
                        int index = mWebBackForwardList.getCurrentIndex();

                        if (index == 0) {
                            SherlockActionBar.this.flag = 1;

                        }
                        // flag is the index of the previous URL inside the new one. For example, a
                        // previous "index.php?url=content&id=a" and a new
                        // "index.php?url=content&id=a&news_id=5" give 0, and a new URL that does
                        // not contain it gives -1.
                        if (index > 0) {
                            webBackup = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl(); // prev_url
                            // flag값 조정하기 (0: 이전 url로 시작)
                            SherlockActionBar.this.flag = url.indexOf(webBackup);
                        }

                    } catch (NullPointerException e) {

                        Log.d("msg", "webBackup에서 NullPointException 발생");
                        // This flag refers to the activity's field, since the client has none of
                        // its own.
                        flag = 1;
                    } catch (Exception e) {

                        Log.d("msg", "Exception 발생");
                    }
                }


                // 웹 백 바이 히스토리
                if (flag == 0) {

                    // url 변환
                    String[] spl_url = url.replace(webBackup, "").split("&");
                    // Removing the previous URL leaves only the added part; for the example above
                    // this is "&news_id=5", which splits into "" and "news_id=5".
                    divide_url(spl_url);

                    try {
                        // Moving from one content URL to another keeps the content bar, bookmark
                        // URLs get the bookmark-view bar, and anything else returns to home and
                        // rechecks the launcher alias.
                        if (webBackup.contains("url=content")
                                && url.contains("url=content")) {
                            setting_actionbar("content"); // 기사 본문 인 경우 상세정보 설정.
                        }
                        // 북마크 뉴스에서 본문부분 백키 제어
                        else if (url.contains("url=bookmark") || url.contains("url=bookmark_view") ) {
                            setting_actionbar("bookmark_view");
                        }
                        else {
                            setting_actionbar("home");
                            checkCustomAppName();
                        }
                    } catch (Exception e) {
                    }
                }

                // address - PAGING_STATE Tracking
                else {


                    // The page kind is read from the first &-separated segment, which holds the
                    // path and the url= value; for example, "index.php?url=article&id=a" selects
                    // ARTICLE.
                    String var_info[] = url.split("&");

                    for (int i = 0; i < var_info.length; i++) {

                        // 본문 부분에서 이미지 저장 설정.
                        if (var_info[i].contains("getImage_url=")) {
                            // The image URL is taken as written in the URL, without decoding.
                            img_url = var_info[i].replace("getImage_url=", "");
                        }

                        // UI표시정보
                        if (url.contains("url=")) { // URL에 url값이 있을때.

                            // Because this test is on the whole URL and not on the segment, the
                            // state block below repeats once for each segment.
                            if (var_info[0].contains("content_tab")) {

                                PAGING_STATE = "CONTENT_TAB";

                                btn_search.setVisibility(View.INVISIBLE);

                                setting_actionbar(PAGING_STATE);

                            } else if (var_info[0].contains("article")) {
                                PAGING_STATE = "ARTICLE";
                                setting_actionbar(PAGING_STATE);

                                btn_setting.setVisibility(View.VISIBLE);
                            }

                            else if (var_info[0].contains("card_list")) {
                                PAGING_STATE = "ARTICLE";
                                setting_actionbar(PAGING_STATE);
                            }


                            else if (var_info[0].contains("home")) {
                                PAGING_STATE = "HOME";

                                checkCustomAppName();
                                setting_actionbar(PAGING_STATE);
                            }

                            else if (var_info[0].contains("main")) {
                                PAGING_STATE = "MAIN";
                                setting_actionbar(PAGING_STATE);
                            }

                            else if (var_info[0].contains("bookmark")||var_info[0].contains("bookmark_view")) {
                                PAGING_STATE = "BOOKMARK_VIEW";
                                setting_actionbar(PAGING_STATE);
                            }

                            else {

                                if( var_info[0].contains("content_tab")){
                                    PAGING_STATE = "CONTENT_TAB";
                                    setting_actionbar(PAGING_STATE);
                                }
                                else{

                                    // Any url= value not matched above counts as an article body,
                                    // which also loads the article details.
                                    PAGING_STATE = "CONTENT";
                                    setting_actionbar(PAGING_STATE);

                                    // 기사 정보 세팅
                                    String[] separated = url.split("index.php\\?");

                                    // The query part after "index.php?" is parsed into a map; a
                                    // URL without it gives an empty map, and article details are
                                    // then skipped.
                                    Map<String, String> paramUrlMap = MyApplication
                                            .getQueryMap(separated.length > 1 ? separated[1] : "");
                                    // Details are fetched only when id, news_id and scrapBookNo
                                    // are all present, because setArticleInfo builds its request
                                    // from them.
                                    if (paramUrlMap.containsKey("id") && paramUrlMap.containsKey("news_id")
                                            && paramUrlMap.containsKey("scrapBookNo")) {
                                        // common
                                        mApp.setmID(paramUrlMap.get("id"));

                                        // detail
                                        article.setNews_id(paramUrlMap.get("news_id"));
                                        article.setScrapBookNo(paramUrlMap.get("scrapBookNo"));
                                        mApp.setArticle(article);

                                        setArticleInfo();
                                    }
                                    btn_setting.setVisibility(View.VISIBLE);
                                }

                            }
                            // 설정 액션바버튼
                            int _index = var_info[i].indexOf("url=");
                            // For a segment like "url=content" this yields "content", which
                            // setting_actionbar matches. A segment without url= gives an index of
                            // -1, so the first three characters are cut, and the leftover usually
                            // matches no page name.
                            String _var = var_info[i].substring(_index + 4,
                                    var_info[i].length());

                            try {
                                setting_actionbar(_var);
                            } catch (Exception e) {
                            }
                        } else {

                            // A URL with no url= parameter counts as home when a premiumID cookie
                            // exists; otherwise the bar is cleared to just the main title.
                            if( !getCookie( "premiumID").equals("") ){
                                setting_actionbar("home");
                            } else {
                                btn_refresh.setVisibility(View.INVISIBLE);
                                btn_setting.setVisibility(View.INVISIBLE);
                                btn_home.setVisibility(View.INVISIBLE);
                                btn_search.setVisibility(View.INVISIBLE);

                                // 메인 타이틀 변경
                                title.setText(MAIN_TITLE);

                            }
                        }
                    } // end of for

                    // URL에 포함되지 않았을때 대응값 처리.
                    if (!url.contains("getImage_url")) {
                        // Clearing it makes imageSave fall back to the img_url cookie on pages
                        // that carry no image parameter.
                        img_url = "";
                    }

                }
                // End of web back by history... tracking

                // 스와이프 구성
                onSwipeTouchListener = new OnSwipeTouchListener() {
                    // Right and left swipes ask the page for the previous or next article, but
                    // only on content pages; the gesture detection itself lives in
                    // OnSwipeTouchListener.
                    @Override
                    public void onSwipeRight(String Tobeurl) {
                        if (PAGING_STATE == "CONTENT") {
                            webView.loadUrl("javascript:prev_article()");

                            Toast.makeText(getApplication(), "이전 기사로 이동 중..",
                                    Toast.LENGTH_SHORT).show();
                            Log.d("msg", "onSwipeRight");
                        }
                    }

                    @Override
                    public void onSwipeLeft(String Tobeurl) {
                        if (PAGING_STATE == "CONTENT") {
                            webView.loadUrl("javascript:next_article()");

                            Toast.makeText(getApplication(), "다음 기사로 이동 중..",
                                    Toast.LENGTH_SHORT).show();
                            Log.d("msg", "onSwipeLeft");
                        }
                    }
                }; // End of 스와이프
            }
        }

        @SuppressWarnings("unused")
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {

            super.onScaleChanged(view, oldScale, newScale);

            String scale1 = String.valueOf(initWebViewScale);
            String scale2 = String.valueOf(newScale);

            // Any scale other than the initial one counts as zoomed, which turns off swipe
            // handling in dispatchTouchEvent until the scale returns to that value exactly.
            if (initWebViewScale == newScale)
                zoomInOut = false;
            else
                zoomInOut = true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // 인증서 오류 시 로딩 취소
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

    }

    // 이미지 다운로드 및 저장
    public class Download_Image extends AsyncTask<String, Void, Void> {

        /**
         * Folder name used under external storage up to Android 10 and under the app's own
         * external files directory after that.
         */
        private final String SAVE_FOLDER = "/Mobile_Viewer";
        private String fileName;

        @Override
        protected Void doInBackground(String... params) {

            Date today = new Date();
            Random rnd = new Random();

            // Builds a short random suffix from an uppercase letter A to Z (65 plus 0 to 25) and a
            // number from 10 to 108; for example "K42".
            int number = (int) ( Math.random() * 99 + 10);
            char alpha = (char) (rnd.nextInt(26) + 65);

            String randomName = "" + alpha + number;

            // The name combines the media name, the trimmed paper name and the suffix, with path
            // separators replaced, so article data from setArticleInfo must already be loaded.
            fileName =  toFileName(article.getMedia_name() +"_"+ article.getPaper().trim() + randomName);


            String imageURL = params[0];
            try {


                // Android 10 and below write straight into public external storage; newer versions
                // go through MediaStore.
                if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ) {

                    URL url = new URL(imageURL);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    Log.d("ANDRO_ASYNC",
                            "Lenght of file: " + conn.getContentLength());

                    String path;

                    // When external storage is not mounted, the path falls back to the system root
                    // directory.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED))
                        path = Environment.getRootDirectory().getAbsolutePath()
                                + SAVE_FOLDER;
                    else
                        path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + SAVE_FOLDER;

                    String localPath = path + "/" + fileName + ".jpg";
                    Log.d(this.getClass().getName(), "localPath : " + localPath);


                    File dir = new File(path);
                    if (!dir.exists()) dir.mkdirs();


                    // The file is copied in 1 KB chunks and saved with a .jpg name whatever the
                    // source format is.
                    InputStream input = new BufferedInputStream(url.openStream());

                    OutputStream output = new FileOutputStream(localPath);

                    byte[] data = new byte[1024];
                    int count;

                    while ((count = input.read(data)) != -1)
                        output.write(data, 0, count);

                    output.flush();
                    output.close();
                    input.close();

                    // The media-scan broadcast makes the new file show up in gallery apps.
                    File copyFile = new File(localPath);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(copyFile));
                    sendBroadcast(intent);
                }
                else {//10버전이상
                    // The app-specific folder needs no storage permission; the image is first
                    // written here and then into public Downloads.
                    String localPath = SherlockActionBar.this.getExternalFilesDir(SAVE_FOLDER).getAbsolutePath();

                    File dir = new File(localPath);
                    if (!dir.exists()) dir.mkdirs();


                    // Glide's cached download is used as the source; a failed download ends the
                    // task with nothing saved.
                    File getImg = getImage(context, imageURL);
                    if (getImg == null) return null; // 내려받기 실패
                    if ( !getImg.isDirectory() )
                        getImg.mkdirs();

                    // The decoded bitmap is copied as a mutable ARGB_8888 bitmap before being
                    // compressed.
                    Bitmap bMap = BitmapFactory.decodeFile(getImg.getPath());
                    Bitmap bmp = bMap.copy(Bitmap.Config.ARGB_8888, true);

                    File jpgFile = new File( dir,  fileName );
                    OutputStream fOut = new FileOutputStream(jpgFile);
                    // PNG ignores the quality value of 100 because the format is lossless.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();



                    //사진저장 시작
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName );
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    // IS_PENDING 1 hides the new Downloads entry from other apps until its bytes
                    // are written; it is reset to 0 below.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);


                    ContentResolver resolver = getContentResolver();

                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    Uri item = resolver.insert(collection, values);

                    try {

                        // Writes PNG bytes re-encoded from the downloaded file through the entry's
                        // file descriptor, then updates the row again.
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(item,"w",null);

                        if( pfd != null ){
                            Bitmap bMap2 = BitmapFactory.decodeFile(getImg.getPath());
                            Bitmap bmp2 = bMap2.copy(Bitmap.Config.ARGB_8888, true);


                            InputStream inputStream = getImageInputStram( bmp2 );
                            byte byteArr[] = getBytes(inputStream);

                            FileOutputStream fout = new FileOutputStream( pfd.getFileDescriptor() );
                            fout.write(byteArr);
                            fout.close();
                            inputStream.close();
                            pfd.close();
                            resolver.update(item, values, null, null);
                        }



                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    values.clear();
                    // IS_PENDING is cleared after the write attempt, even when it failed, so the
                    // entry becomes visible either way.
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(item, values, null, null);

                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        // 파일 이름에서 경로 구분자 치환
        private String toFileName(String name) {
            // Replaces both slash kinds and the platform separator with underscores, so article
            // text cannot add directory levels to the file name.
            return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
        }
    }

    // Bitmap을 PNG 입력 스트림으로 변환
    private InputStream getImageInputStram( Bitmap bitmap ){
        // Encodes the bitmap as lossless PNG in memory and returns a stream over those bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapdata = baos.toByteArray();
        return new ByteArrayInputStream(bitmapdata);
    }


    // 입력 스트림 전체를 byte 배열로 읽기
    private byte[] getBytes(InputStream inputStream) throws IOException {

        // Reads the stream in 1 KB chunks until end of stream and returns all bytes read; the
        // caller closes the stream.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    //하단 share/save 버튼 배경색 원복
    class refreshButtonBackHandler implements Runnable {
        @Override
        public void run() {
            // Resets both bottom buttons to their normal colour after the 500 ms press tint,
            // whichever button was pressed.
            buttonSave.setBackgroundColor( Color.rgb(6, 136, 190));
            buttonShareArticle.setBackgroundColor( Color.rgb(6, 136, 190));


        }
    }

    // Glide로 이미지를 파일로 내려받기 (실패 시 null)
    private File getImage(Context context, String imageurl){
        // Blocks until Glide has downloaded the image to its cache and returns that file; any
        // failure is logged and gives null. It is called from Download_Image on a background
        // thread.
        File imgFile = null;

        try {
            FutureTarget<File> future = Glide.with(context)
                    .downloadOnly()
                    .load(imageurl)
                    .submit();

            imgFile = future.get();

        } catch (Exception e) {
            Log.w("SHARE", "Sharing "+imageurl+" failed", e);
        }

        return imgFile;
    }

    // url의 share 값에 따라 하단 버튼 표시
    private void showBottomButton() {
        // An absent share parameter or any value other than hide shows the bottom bar; share=hide
        // removes it from the layout with GONE.
        String showFlag = getUrlVar("share");

        if( showFlag == null ){
            bottomButtons.setVisibility(View.VISIBLE);

        }
        else if (showFlag.equals("hide")) {
            bottomButtons.setVisibility(View.GONE);
        }
        else{
            bottomButtons.setVisibility(View.VISIBLE);
        }


    }
}
