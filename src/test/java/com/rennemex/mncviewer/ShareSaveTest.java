package com.rennemex.mncviewer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 10 to 12: sharing and saving the article of a content page, and swiping between articles. */
@RunWith(RobolectricTestRunner.class)
public class ShareSaveTest {



    private static SherlockActionBar withStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        return Host.main();
    }

    @Test
    public void paperArticleSharesItsPageImage() {
        SherlockActionBar a = withStorage();
        Host.article(a, Host.PAPER);
        a.buttonShareArticle.performClick();
        AlertDialog menu = Host.shareMenu();
        assertEquals(4, shadowOf(menu).getItems().length);

        shadowOf(menu).clickOnItem(2);
        Intent share = Host.shared(a);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rennemex.mncviewer.shareprovider", images.get(0).getAuthority());
        assertTrue(images.get(0).getPath().endsWith("경제신문_1면.png"));

        shadowOf(menu).clickOnItem(0);
        assertEquals("카카오톡 프로그램이 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());

        shadowOf(menu).clickOnItem(3);
        Host.until(() -> "이미지가 저장되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("경제신문_1면.jpg", Host.saved(a)[0].getName());
    }

    @Test
    public void onlineArticleSharesTitleMediaTimeAndLink() {
        SherlockActionBar a = Host.main();
        Host.article(a, Host.ONLINE);
        a.buttonShareArticle.performClick();
        shadowOf(Host.shareMenu()).clickOnItem(0);
        Intent share = Host.shared(a);
        assertEquals("새 정책 발표\n온라인뉴스\n11:05\n" + CommonUtilities.DOMAIN + "/news/5002", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void onlineArticleWithoutLinkSharesTitleAlone() {
        SherlockActionBar a = Host.main();
        for (String link : new String[] {"", "false"}) {
            Article article = new Article();
            article.setTitle("제목");
            article.setLink_url(link);
            a.mApp.setArticle(article);
            a.mApp.shareOnlineArticle(a);
            shadowOf(Host.shareMenu()).clickOnItem(0);
            assertEquals("제목", Host.shared(a).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void paperArticleImageSavedUnderMobileViewer() {
        SherlockActionBar a = withStorage();
        Host.article(a, Host.PAPER + "&getImage_url=" + Host.PAPER_IMAGE);
        a.buttonSave.performClick();
        assertEquals("이미지 저장완료", ShadowToast.getTextOfLatestToast());
        Host.until(() -> Host.saved(a).length == 1 && Host.saved(a)[0].length() > 0);
        assertTrue(Host.saved(a)[0].getName().startsWith("경제신문_1면"));
    }

    @Test
    public void paperArticleWithoutImageUrlSavesCookieImages() {
        SherlockActionBar a = withStorage();
        Host.article(a, Host.PAPER);
        Host.cookies("img_url=" + URLEncoder.encode(Host.PAPER_IMAGE + "," + CommonUtilities.DOMAIN + "/images/paper_2.png", StandardCharsets.UTF_8));
        a.buttonSave.performClick();
        assertEquals("총 2 개의 이미지가 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        Host.until(() -> Host.saved(a).length == 2);
    }

    @Test
    public void onlineArticleOrMissingPermissionSavesNothing() {
        SherlockActionBar a = Host.main();
        Host.article(a, Host.PAPER + "&getImage_url=" + Host.PAPER_IMAGE);
        a.buttonSave.performClick();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        SherlockActionBar online = withStorage();
        Host.article(online, Host.ONLINE);
        online.buttonSave.performClick();
        assertEquals("지면 기사만 이미지 저장이 가능합니다.", ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertEquals(0, Host.saved(a).length);
    }

    @Test
    public void tabletShareDialogSavesArticleImage() {
        SherlockActionBar a = withStorage();
        Host.article(a, Host.PAPER);
        Host.page(a, Host.PAGE + "content_tab&id=mnc&getImage_url=" + Host.PAPER_IMAGE);
        a.btn_setting.performClick();
        assertTrue(a.shareDialog.isShowing());
        a.shareDialog.btn_save_img.performClick();
        assertFalse(a.shareDialog.isShowing());
        Host.until(() -> Host.saved(a).length == 1 && Host.saved(a)[0].length() > 0);
    }

    @Test
    public void imageThatFailsToDownloadIsNotReportedSaved() throws InterruptedException {
        SherlockActionBar a = withStorage();
        Host.article(a, Host.PAGE + "content&id=mnc&news_id=5003&scrapBookNo=101&getImage_url=" + Host.MISSING_IMAGE);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler standard = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            a.buttonSave.performClick();
            CountDownLatch saveTaskDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(saveTaskDone::countDown);
            assertTrue(saveTaskDone.await(20, TimeUnit.SECONDS));
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(standard);
        }
        assertNull(crash[0]);

        a.buttonShareArticle.performClick();
        shadowOf(Host.shareMenu()).clickOnItem(3);
        Host.until(() -> "다운로드 실패".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Host.saved(a).length);
    }

    private static void fling(SherlockActionBar a, float from, float to) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 302, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 304, 0));
    }

    @Test
    public void swipeMovesBetweenArticlesUnlessZoomed() {
        SherlockActionBar a = Host.main();
        Host.article(a, Host.PAPER);
        fling(a, 600, 100);
        assertEquals("javascript:next_article()", Host.js(a));
        assertEquals("다음 기사로 이동 중..", ShadowToast.getTextOfLatestToast());
        fling(a, 100, 600);
        assertEquals("javascript:prev_article()", Host.js(a));

        Host.web(a).getWebViewClient().onScaleChanged(a.webView, 1f, 2f);
        fling(a, 600, 100);
        assertEquals("javascript:prev_article()", Host.js(a));
    }
}
