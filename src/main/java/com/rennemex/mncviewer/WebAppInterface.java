/*
 * Bridge exposed to the WebView's JavaScript: page scripts call the @JavascriptInterface methods
 * to report paging state, open links and PDFs, start downloads, and share articles. The
 * constructor casts the context to SherlockActionBar, so it must be created from that activity.
 * Paging state goes into a GlobalValue held by this object. Link shares go to MyApplication,
 * downloads to DownloadFileAsync, and image shares through Glide and a FileProvider chooser.
 */
package com.rennemex.mncviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WebAppInterface {
    Context mContext;
    SherlockActionBar webviewActivity;
    GlobalValue global_value;
    MyApplication mApp;


    WebAppInterface(Context c, MyApplication myApplication) {
        mContext = c;
        // Throws ClassCastException if the context is not a SherlockActionBar.
        webviewActivity = (SherlockActionBar) c;
        global_value = new GlobalValue();
        mApp = myApplication;
    }

    public void setting_prev_next() {
        webviewActivity.webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * "0" means there is no previous or no next page. For example, prev "0" and next "3" set prev
     * to "first" and next to "". A null argument throws.
     */
    @JavascriptInterface
    public void get_page_state(String prev, String next) {
        if (prev.equals("0") && next.equals("0")) {
            global_value.set_prev_state("first");
            global_value.set_next_state("end");
        } else if (prev.equals("0")) {
            global_value.set_prev_state("first");
            global_value.set_next_state("");
        } else if (next.equals("0")) {
            global_value.set_next_state("end");
            global_value.set_prev_state("");
        } else {
            global_value.set_next_state("");
            global_value.set_prev_state("");
        }
    }

    @JavascriptInterface
    public void get_page_state() {

    }

    /**
     * Opens whatever URL the page passes with ACTION_VIEW.
     */
    @JavascriptInterface
    public void show_url(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void pdf_download(String url) {
        Toast.makeText(mContext, "PDF 불러오는 중.. ", Toast.LENGTH_SHORT).show();
        Intent pdfViewIntent = new Intent();

        pdfViewIntent.setAction(Intent.ACTION_VIEW);

        // Checks that some app can handle the PDF before starting it, so a missing viewer gives a
        // toast rather than ActivityNotFoundException.
        pdfViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pdfViewIntent.setDataAndType(Uri.parse(url), "application/pdf");
        PackageManager packageManager = mContext.getPackageManager();
        if (pdfViewIntent.resolveActivity(packageManager) != null) {
            mContext.startActivity(pdfViewIntent);
        } else {
            Toast.makeText(mContext, "PDF 열람할 수 있는 App이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void multi_download(String[] urls) {
        // URL 목록을 쉼표로 이어 한 문자열로 전달
        Log.d("TEST", "multi_download 함수 실행");
        // For example, {"a","b"} becomes "a,b". The URL count is passed separately and the file
        // names are null.
        String temp = WebAppInterface.arrayJoin(",", urls);
        new DownloadFileAsync(mContext, null, urls.length).execute(temp);
    }

    @JavascriptInterface
    public void multi_download(String[] urls, String filenames) {
        // URL 목록을 쉼표로 이어 한 문자열로 전달
        Log.d("TEST", "multi_download 함수 실행");
        String temp = WebAppInterface.arrayJoin(",", urls);
        // Same as the one-argument form but forwards the caller's file-name string to the task.
        new DownloadFileAsync(mContext, filenames, urls.length).execute(temp);
    }


    /**
     * Each entry must be "title|url". The pipe is escaped because split takes a regex, and an
     * entry without a pipe throws at index 1.
     */
    @JavascriptInterface
    public void multi_share(String[] linkUrlArr) {
        Log.d("TEST", "linkUrlArr size : " + String.valueOf(linkUrlArr.length));

        if (linkUrlArr.length > 0) {
            String tempStr = "";
            for (int i = 0; i < linkUrlArr.length; i++) {

                String[] titleUrlArr = linkUrlArr[i].split("\\|");

                String title = titleUrlArr[0];
                String link_url = titleUrlArr[1];

                // Builds one block per article: the title, the link, then a blank line.
                tempStr += title + "\n" + link_url + "\n\n";

                Log.d("TEST", title + " | " + link_url);
            }

            Toast.makeText(mContext, linkUrlArr.length + " 건의 기사를 공유 준비중...", Toast.LENGTH_SHORT).show();
            mApp.multiShareOnlineArticle(webviewActivity, tempStr);

        } else {
            Toast.makeText(
                    mContext,
                    "온라인 기사만 공유 가능합니다.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * imgUrl and txtTitleList are parallel, so txtTitleList needs at least as many entries as
     * imgUrl.
     */
    @JavascriptInterface
    public void paper_share(String[] imgUrl, String[] txtTitleList) {
        Log.d("TEST", "linkUrlArr size : " + String.valueOf(imgUrl.length));

        if (imgUrl.length > 0) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/*");

            ArrayList<Uri> urisList = new ArrayList<Uri>();

            for (int i = 0; i < imgUrl.length; i++) {
                String fileName = "";

                // An empty title falls back to the index. For example, entry 2 becomes
                // "noTitle_2.jpg".
                if (txtTitleList[i].isEmpty()) {
                    fileName = "noTitle_" + i + ".jpg";
                } else {
                    fileName = txtTitleList[i] + ".jpg";
                }

                File file = getImage(imgUrl[i]);
                if (file == null) continue; // 내려받지 못한 이미지는 빼고 공유
                File folder = new File(getFilePath(file.getPath()));
                File newFile = new File(folder, fileName);

                // The rename happens only if the title-based name resolves directly inside the
                // cache folder. Otherwise the cached file is shared under its own name.
                if (isDirectChild(folder, newFile) && file.renameTo(newFile))
                    file = newFile;
                Uri uri = FileProvider.getUriForFile(mContext, BuildConfig.FILES_AUTHORITY, file);
                urisList.add(uri);
            }

            // The count shown is the number of URLs requested, including any images skipped after
            // a failed download.
            Toast.makeText(mContext, imgUrl.length + " 건의 기사를 공유 준비중...", Toast.LENGTH_SHORT).show();

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
            mContext.startActivity(Intent.createChooser(shareIntent, "선택:"));

        } else {
            Toast.makeText(
                    mContext,
                    "지면 기사만 공유 가능합니다.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the parent path with its trailing slash, or "" when the path has no slash.
     */
    private String getFilePath(String path) {
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * Compares canonical paths so that names with separators or ".." do not count as children. An
     * IOException counts as not a child.
     */
    private boolean isDirectChild(File folder, File child) {
        try {
            return folder.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocks until Glide has the original-size file. JavaScript bridge calls run on a background
     * thread, which lets paper_share wait here. A failure returns null.
     */
    public File getImage(String url) {
        try {
            return Glide.with(mContext)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception ex) {
            Log.w("SHARE", "Sharing " + url + " failed", ex);
            return null;
        }
    }

    /**
     * Puts delim between elements but not after the last one. For example, (",", {"x","y","z"})
     * gives "x,y,z" and an empty array gives "".
     */
    public static String arrayJoin(String delim, String[] stringArray) {
        String output = "";

        for (int i = 0; i < stringArray.length; i++) {
            output = output + stringArray[i];
            if (i < stringArray.length - 1) {
                output = output + delim;
            }
        }
        return output;
    }

}
