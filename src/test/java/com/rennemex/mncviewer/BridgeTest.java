/*
 * Drives the page-script bridge that the main screen registers as "Android" on its WebView. Each
 * call runs on a separate looper thread, as script calls arrive, and the main looper is then idled
 * so that toasts, started activities and dialogs the call posted have run before the assertions.
 * The tests check the page-state flags kept in GlobalValue, handing links and PDFs to other apps,
 * how downloaded images are named and counted, and text and image sharing. Each test builds its
 * own main screen through Host.main, so cookies and saved files start over.
 */
package com.rennemex.mncviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Jobs 17 to 21: the "Android" bridge, called as page script's calls arrive, on the bridge's own thread. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A second image on the service domain, paired with Host.PAPER_IMAGE so that calls taking
     * several URLs have two different images to fetch.
     */
    static final String PAGE_2 = CommonUtilities.DOMAIN + "/images/paper_2.png";

    /**
     * JUnit makes a new instance for each test method, so this initializer gives every test its
     * own started main screen.
     */
    private final SherlockActionBar a = Host.main();

    /**
     * Looks up the bridge object registered under "Android", posts the call to a new "JavaBridge"
     * looper thread and waits up to 20 s for it to finish, failing the test if it does not. The
     * main looper is then idled, because anything the bridge posted to the UI thread would
     * otherwise not yet be visible.
     */
    private void script(Consumer<WebAppInterface> call) throws InterruptedException {
        WebAppInterface bridge = (WebAppInterface) Host.web(a).getJavascriptInterface("Android");
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            call.accept(bridge);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Host.idle();
    }




    @Test
    public void pageStateMarksFirstAndEnd() throws InterruptedException {
        // The four calls cover each pairing of the two arguments: a first argument of "0" gives
        // prev state "first" and a second argument of "0" gives next state "end", while the other
        // values tried here ("4", "6") leave the matching state empty.
        script(bridge -> bridge.get_page_state("0", "0"));
        assertEquals("first", GlobalValue.get_prev_state());
        assertEquals("end", GlobalValue.get_next_state());
        script(bridge -> bridge.get_page_state("4", "0"));
        assertEquals("", GlobalValue.get_prev_state());
        assertEquals("end", GlobalValue.get_next_state());
        script(bridge -> bridge.get_page_state("0", "6"));
        assertEquals("first", GlobalValue.get_prev_state());
        assertEquals("", GlobalValue.get_next_state());
        script(bridge -> bridge.get_page_state("4", "6"));
        assertEquals("", GlobalValue.get_prev_state());
        assertEquals("", GlobalValue.get_next_state());
    }

    @Test
    public void linkOpensOutsideAndPdfGoesToViewer() throws InterruptedException {
        String link = "https://other.example/news/1";
        // An outside link starts an ACTION_VIEW intent carrying the same URL; Host.next skips the
        // permission request the screen made at launch.
        script(bridge -> bridge.show_url(link));
        Intent view = Host.next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        String pdf = CommonUtilities.DOMAIN + "/files/paper.pdf";
        script(bridge -> bridge.pdf_download(pdf));
        // No app resolves a PDF view yet, so the bridge shows this toast instead of starting
        // anything.
        assertEquals("PDF 열람할 수 있는 App이 존재하지 않습니다.", ShadowToast.getTextOfLatestToast());

        // Registers a viewer for ACTION_VIEW with type application/pdf on this exact URI, so the
        // second call finds a handler and starts an intent with that type and data.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdf";
        viewer.activityInfo.name = "com.example.pdf.Viewer";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(pdf), "application/pdf"), viewer);
        script(bridge -> bridge.pdf_download(pdf));
        Intent open = Host.next(a);
        assertEquals("application/pdf", open.getType());
        assertEquals(pdf, open.getDataString());
    }

    @Test
    public void multiDownloadSavesEachImageUnderItsName() throws InterruptedException {
        // Names come as one comma-separated string and are matched to the URLs by position. The
        // save finishes asynchronously, so the test polls for the count toast before listing the
        // folder.
        script(bridge -> bridge.multi_download(new String[] {Host.PAPER_IMAGE, PAGE_2}, "first,second"));
        Host.until(() -> "2 개의 이미지가 저장되었습니다..".equals(ShadowToast.getTextOfLatestToast()));
        // Sorted because listFiles gives no fixed order.
        String[] names = Arrays.stream(Host.saved(a)).map(File::getName).sorted().toArray(String[]::new);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(names));
    }

    @Test
    public void multiDownloadCountsOnlyImagesSaved() throws InterruptedException {
        // The missing image comes first: the toast counts only 1, and the one saved file is
        // "kept", so each name stays tied to its own URL position even when an earlier download
        // fails.
        script(bridge -> bridge.multi_download(new String[] {Host.MISSING_IMAGE, Host.PAPER_IMAGE}, "lost,kept"));
        // Waits for whichever count toast appears first, then checks its exact text.
        Host.until(() -> ShadowToast.getTextOfLatestToast().contains("이미지"));
        assertEquals("1 개의 이미지가 저장되었습니다..", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", Host.saved(a)[0].getName());
    }

    @Test
    public void multiDownloadNamesFromCookie() throws InterruptedException {
        // The one-argument call takes names from the "filenames" cookie, which is URL-encoded as a
        // page would set it; the decoded value becomes the file name.
        Host.cookies("filenames=" + URLEncoder.encode("일면", StandardCharsets.UTF_8));
        script(bridge -> bridge.multi_download(new String[] {Host.PAPER_IMAGE}));
        Host.until(() -> "1 개의 이미지가 저장되었습니다..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("일면", Host.saved(a)[0].getName());
    }

    @Test
    public void multiDownloadWithoutImagesSavesNone() throws InterruptedException {
        // With no URLs and no names, nothing is saved and a toast says there is nothing to save.
        script(bridge -> bridge.multi_download(new String[0], ""));
        Host.until(() -> "저장할 이미지가 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Host.saved(a).length);
    }

    @Test
    public void multiShareListsEveryTitleAndLink() throws InterruptedException {
        // Each entry is "title|link". A count toast comes first; once the share menu's first item
        // is chosen, the shared text lists each title, a newline, its link and a blank line, in
        // the given order.
        script(bridge -> bridge.multi_share(new String[] {"첫 기사|https://a.example/1", "둘째 기사|https://a.example/2"}));
        assertEquals("2 건의 기사를 공유 준비중...", ShadowToast.getTextOfLatestToast());
        shadowOf(Host.shareMenu()).clickOnItem(0);
        assertEquals("첫 기사\nhttps://a.example/1\n\n둘째 기사\nhttps://a.example/2\n\n", Host.shared(a).getStringExtra(Intent.EXTRA_TEXT));

        // An empty array only shows a toast, and no menu appears.
        script(bridge -> bridge.multi_share(new String[0]));
        assertEquals("온라인 기사만 공유 가능합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paperShareSendsImagesNamedByTitle() throws InterruptedException {
        // The images go out through the app's share provider authority, each named after its title
        // plus ".jpg". An empty title falls back to "noTitle_" plus the entry's zero-based index,
        // which is 1 for the second entry here.
        script(bridge -> bridge.paper_share(new String[] {Host.PAPER_IMAGE, PAGE_2}, new String[] {"첫 기사", ""}));
        Intent share = Host.shared(a);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rennemex.mncviewer.shareprovider", images.get(0).getAuthority());
        assertEquals("첫 기사.jpg", images.get(0).getLastPathSegment());
        assertEquals("noTitle_1.jpg", images.get(1).getLastPathSegment());

        // The missing image is dropped, leaving one stream, and that stream keeps the name of its
        // own title rather than the first one.
        script(bridge -> bridge.paper_share(new String[] {Host.MISSING_IMAGE, PAGE_2}, new String[] {"lost", "kept"}));
        images = Host.shared(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, images.size());
        assertEquals("kept.jpg", images.get(0).getLastPathSegment());

        // With empty arrays only a toast is shown.
        script(bridge -> bridge.paper_share(new String[0], new String[0]));
        assertEquals("지면 기사만 공유 가능합니다.", ShadowToast.getTextOfLatestToast());
    }
}
