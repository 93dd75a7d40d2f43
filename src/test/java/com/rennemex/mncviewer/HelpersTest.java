/*
 * Calls the share tasks and the MyApplication and CommonUtilities helpers from a started main
 * screen, so they run with the application object, file folders and dialogs that the activity set
 * up. Native graphics mode keeps real pixels and sizes in bitmaps, which the header and JPEG
 * checks read back. Images are fetched from Host's paper image URLs. Shares are checked by
 * choosing the first item of the share menu and reading the intent wrapped in the chooser that
 * opens.
 */
package com.rennemex.mncviewer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

/** Jobs 22 to 25: the share tasks, MyApplication's helpers and CommonUtilities, from the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    private final SherlockActionBar a = Host.main();
    /**
     * The application object as the activity holds it; the helpers are called through this
     * reference.
     */
    private final MyApplication app = a.mApp;

    private static Article article(String title, String coordinate) {
        Article article = new Article();
        article.setTitle(title);
        article.setLink_url("https://a.example/" + title);
        article.setCoordinate(coordinate);
        article.setMedia_name("경제신문");
        article.setPaper("1면");
        article.setGetImage_url(Host.PAPER_IMAGE);
        article.setNews_contents("본문");
        return article;
    }

    /**
     * Waits for the share menu and picks its first entry, which starts the chooser that
     * Host.shared reads.
     */
    private static void chooseFirst() {
        shadowOf(Host.shareMenu()).clickOnItem(0);
    }


    /**
     * Writes a solid red PNG, the given width by 400 pixels, into the cache folder under a name
     * taken from the width. This gives createHeader a known body whose first row below the header
     * must be red.
     */
    private File image(int width) throws Exception {
        Bitmap body = Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888);
        body.eraseColor(Color.RED);
        File file = new File(a.getCacheDir(), width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            body.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void textShareTaskShowsSpinnerThenShareMenu() {
        // execute shows a progress dialog before the menu; choosing an entry shares the text and
        // dismisses the dialog.
        new ShareArticleSync(a).execute("공유할 글");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        chooseFirst();
        assertEquals("공유할 글", Host.shared(a).getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(spinner.isShowing());
    }

    @Test
    public void listShareSendsTextForLinkedArticlesElseImages() {
        // Of the mixed list, only the article with a null coordinate goes into the text: its
        // title, a newline, a link label and its link, then three newlines.
        new ShareTask(a, new ArrayList<>(Arrays.asList(article("온라인", null), article("지면", "1,2,3,4"))), app).execute();
        Intent text = Host.shared(a);
        assertEquals("text/plain", text.getType());
        assertEquals("온라인\n [원본 기사 링크] : https://a.example/온라인\n\n\n", text.getStringExtra(Intent.EXTRA_TEXT));

        // A list of only coordinate articles is shared as images; the first stream is named media
        // name, "_", paper, ".png", so "경제신문" and "1면" give "경제신문_1면.png".
        new ShareTask(a, new ArrayList<>(Collections.singletonList(article("지면", "1,2,3,4"))), app).execute();
        Intent images = Host.shared(a);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        Uri page = images.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("경제신문_1면.png", page.getLastPathSegment());

        Article lost = article("지면", "1,2,3,4");
        lost.setGetImage_url(Host.MISSING_IMAGE);
        // The article whose image is missing is dropped, so one stream remains.
        new ShareTask(a, new ArrayList<>(Arrays.asList(lost, article("지면", "1,2,3,4"))), app).execute();
        assertEquals(1, Host.shared(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void simpleArticleSharesTitleAndContents() {
        // The simple share text is the title, a newline and the contents.
        app.setArticle(article("제목", null));
        app.shareSimpleArticle(a);
        chooseFirst();
        assertEquals("제목\n본문", Host.shared(a).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void headerNamesMediaOverImageInThreeWidthBands() throws Exception {
        app.setArticle(article("제목", "1,2,3,4"));
        // Each pair is {image width, expected header height}: 300 gives 37, 460 gives 48 and 600
        // gives 60. The merged bitmap keeps the width and is header height plus 400 high, so 460
        // gives 460 by 448, with white at the top-left and red at row 48, the first row of the
        // body.
        int[][] bands = {{300, 37}, {460, 48}, {600, 60}};
        for (int[] band : bands) {
            Bitmap merged = app.createHeader(image(band[0]));
            assertEquals(band[0], merged.getWidth());
            assertEquals(band[1] + 400, merged.getHeight());
            assertEquals(Color.WHITE, merged.getPixel(0, 0));
            assertEquals(Color.RED, merged.getPixel(0, band[1]));
        }
    }

    @Test
    public void imagesSavedUnderExternalStorage() throws Exception {
        // Both save helpers write into this folder under the external storage root.
        File folder = new File(Environment.getExternalStorageDirectory(), "Mobile_Viewer");
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        MyApplication.saveBitmaptoJpeg(bitmap, "Mobile_Viewer", "page");
        assertTrue(new File(folder, "page.jpg").length() > 0);
        bitmap.eraseColor(Color.rgb(200, 30, 60));
        // convertBitmapToFile returns folder/name.jpg. JPEG is lossy, so the decoded pixel only
        // has to fall within 12 in total across the three channels of the colour drawn.
        File saved = app.convertBitmapToFile(bitmap, "20211228");
        assertEquals(new File(folder, "20211228.jpg"), saved);
        int pixel = BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5);
        assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 30) + Math.abs(Color.blue(pixel) - 60) < 12);

        // The saved name is "_", the date with its colon removed, "_", the source file name and
        // ".jpg": "2021-12-28 09:30" and "30.png" give "_2021-12-28 0930_30.png.jpg", followed by
        // a success toast.
        app.fileMove(a, image(30), "2021-12-28 09:30");
        assertTrue(new File(folder, "_2021-12-28 0930_30.png.jpg").exists());
        assertEquals("다운로드 성공", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNameRules() {
        // Null, blank and slash-containing names are rejected, while Korean text with a space is
        // accepted. makeValidFileName puts the replacement in place of ':' and '?', and a blank
        // input comes back as a name made only of digits.
        assertFalse(app.isValidFileName(null));
        assertFalse(app.isValidFileName("  "));
        assertFalse(app.isValidFileName("a/b"));
        assertTrue(app.isValidFileName("1면 기사"));
        assertEquals("a_b_c", app.makeValidFileName("a:b?c", "_"));
        assertTrue(app.makeValidFileName(" ", "_").matches("\\d+"));
    }

    @Test
    public void imageFetchedFromServiceOffMainThread() throws Exception {
        // The image that exists is fetched on an executor thread and comes back 320 by 480; the
        // missing image gives null.
        Bitmap page = Executors.newSingleThreadExecutor().submit(() -> app.getImageFromURL(Host.PAPER_IMAGE)).get();
        assertEquals(320, page.getWidth());
        assertEquals(480, page.getHeight());
        assertNull(app.getImageFromURL(Host.MISSING_IMAGE));
    }

    @Test
    public void queryMapAndHtmlTags() {
        // Only "id=7" survives. A pair with an empty value, one with two '=' signs and one with no
        // '=' at all are each dropped.
        Map<String, String> query = MyApplication.getQueryMap("id=7&x=&y=1=2&z");
        assertEquals(Collections.singletonMap("id", "7"), query);
        // Every tag is removed, including attributes and the self-closing break, so the two text
        // runs are joined with nothing between them.
        assertEquals("굵게줄바꿈", app.removeHtmlTag("<b><font size=\"3\">굵게</font></b><br />줄바꿈"));
    }

    @Test
    public void permissionChecks() {
        // The check fails until the permission is granted on the application's shadow.
        // verfyPermission is false for an empty array or any denial, and true only when all
        // results are granted.
        assertFalse(MyApplication.checkPermissions(a, WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(MyApplication.checkPermissions(a, WRITE_EXTERNAL_STORAGE));
        assertFalse(MyApplication.verfyPermission(new int[0]));
        assertFalse(MyApplication.verfyPermission(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertTrue(MyApplication.verfyPermission(new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    @Test
    public void messageBroadcastAndServiceAddresses() {
        // displayMessage sends a broadcast carrying DISPLAY_MESSAGE_ACTION with the text in
        // EXTRA_MESSAGE. Each address getter returns its constant, and the premium address uses
        // https.
        CommonUtilities.displayMessage(a, "새 기사");
        Intent message = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, message.getAction());
        assertEquals("새 기사", message.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
        assertEquals(CommonUtilities.SERVER_URL, CommonUtilities.getServiceAddr());
        assertEquals(CommonUtilities.MEMBER_INFO_URL, CommonUtilities.getMemberInfoAddr());
        assertEquals(CommonUtilities.PREMIUM_API, CommonUtilities.getPremiumAddr());
        assertTrue(CommonUtilities.getPremiumAddr().startsWith("https://"));
        assertEquals(CommonUtilities.DOMAIN, CommonUtilities.getDomainAddr());
    }
}
