/*
 * Prepares a share of one or more articles as plain text or as PNG images, then hands it to
 * another app. onPreExecute shows a progress dialog and doInBackground walks the article list.
 * Articles with no coordinate add their title and link to the shared text; the others are queued
 * as copies for image export. Only when every article had a coordinate are the queued images
 * downloaded, rewritten as PNG files named from media name and paper, and turned into FileProvider
 * URIs. onPostExecute reads the text, URIs and image queue that the background step filled, so
 * each instance is executed once.
 */
package com.rennemex.mncviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

class ShareTask extends AsyncTask<String, Void, Boolean> {
    static int PERMISSIONS_REQUEST_STROAGE = 1;
    static String[] PERMISSIONS_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private final Context context;
    /**
     * Appended to an absolute storage path by menu option 3; the slashes at both ends make the
     * result a directory path.
     */
    private final String SAVE_FOLDER = "/Mobile_Viewer/";
    private ArrayList<Article> newsList = new ArrayList<>();
    private ArrayList<Uri> urisList = new ArrayList<>();
    /**
     * Built up across doInBackground and read by onPostExecute. It starts empty so the first entry
     * gets no blank-line separator.
     */
    private String text = "", fileName;
    private ProgressDialog asyncDialog;
    /**
     * Only the single-article constructor sets this. When true, onPostExecute shows the
     * four-option menu instead of the system chooser.
     */
    private boolean selectMenu = false;
    private MyApplication mApp;
    /**
     * Copies of the articles that have a coordinate. Filled in the background and read again by
     * menu option 3 to start downloads.
     */
    private ArrayList<Article> imageList = new ArrayList<>();

    /**
     * Leaves newsList empty. The dialog maximum is then 0, nothing is queued, and onPostExecute
     * shares empty text with an empty URI list.
     */
    public ShareTask(Context context) {
        this.context = context;
    }

    /**
     * Wraps one article. Passing true for link routes the result to the share-method menu built
     * from that article.
     */
    public ShareTask(Context context, Article article, MyApplication myApplication, boolean link) {
        this.context = context;
        newsList.add(article);
        mApp = myApplication;
        selectMenu = link;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, with selectMenu left false so the
     * result goes straight to the chooser.
     */
    public ShareTask(Context context, ArrayList<Article> list, MyApplication myApplication) {
        this.context = context;
        this.newsList = list;
        mApp = myApplication;
    }


    /**
     * Runs on the UI thread before the background step. The dialog cannot be cancelled and its
     * maximum is the article count, since progress advances once per article.
     */
    @Override
    protected void onPreExecute() {
        //기사 공유 준비 다이얼로그 보여주기
        asyncDialog = new ProgressDialog(context);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage("기사 공유 준비 중…");
        asyncDialog.setMax(newsList.size());
        asyncDialog.show();

        super.onPreExecute();
    }

    /**
     * Returns true when at least one article lacked a coordinate, which means a text-only share,
     * and false when images were prepared.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // true 이면 좌표 없는 기사가 있어 텍스트로만 공유
        Boolean isImage = false;

        urisList = new ArrayList<Uri>();
        try {

            Log.d("TEST", newsList.toArray().toString());

            int i = 0;

            // i counts processed articles and is set as progress before the increment, so with
            // three articles the bar ends at 2 of 3.
            for (Article news : newsList) {
                // Adds the blank-line separator only between entries, never before the first.
                if (!text.isEmpty())
                    text += "\n\n";


                // One article without a coordinate is enough to set the flag for the whole batch.
                // Only such articles add to text.
                if (news.getCoordinate() == null) {
                    text += news.getTitle() + "\n";
                    text += " [원본 기사 링크] : " + news.getLink_url() + "\n";
                    isImage = true;
                } else {
                    // Copies the fields the image and save steps read. The coordinate itself is
                    // not copied.
                    Article saveNews = new Article();

                    saveNews.setTitle(news.getTitle());
                    saveNews.setContent(news.getContent());
                    saveNews.setLink_url(news.getLink_url());
                    saveNews.setWriter(news.getWriter());
                    saveNews.setMedia_name(news.getMedia_name());
                    saveNews.setPaper(news.getPaper());
                    saveNews.setGetImage_url(news.getGetImage_url());
                    saveNews.setNews_contents(news.getNews_contents());
                    saveNews.setNews_date(news.getNews_date());
                    imageList.add(saveNews);
                }

                asyncDialog.setProgress(i);
                i++;
            }

            // Example: with three articles of which one lacks a coordinate, isImage is true, so
            // the two queued articles are never downloaded and only one title and link are shared.
            if (!isImage) {

                Log.d("TEST", "imageList size : " + imageList.size());
                // The dialog is rescaled so the second pass reports progress per image instead of
                // per article.
                asyncDialog.setMax(imageList.size());
                asyncDialog.setProgress(0);

                i = 0;
                for (Article news : imageList) {
                    // Names the file from media name and paper. For example, "Daily" and "12" give
                    // "Daily_12.png".
                    String fileName = news.getMedia_name() + "_" + news.getPaper() + ".png";

                    // Blocks until Glide finishes. A failed download returns null and that article
                    // is skipped.
                    File file = getImage(news.getGetImage_url());
                    if (file == null) continue; // 내려받지 못한 이미지는 빼고 공유
                    // Puts the target name in the same directory as Glide's cached file by reusing
                    // its parent path.
                    File newFile = new File(getFilePath(file.getPath()), fileName);

                    Bitmap decodedImage = BitmapFactory.decodeFile(file.getPath());
                    // Makes a mutable ARGB_8888 copy of the decoded bitmap, which is what gets
                    // compressed below.
                    Bitmap bmpImage = decodedImage.copy(Bitmap.Config.ARGB_8888, true);

                    try {


                        // Writes the PNG both over the cached file and to the new name. Write
                        // errors are only printed and the loop goes on.
                        OutputStream out = new FileOutputStream(file);
                        OutputStream out2 = new FileOutputStream(newFile);
                        bmpImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                        bmpImage.compress(Bitmap.CompressFormat.PNG, 100, out2);
                        out.flush();
                        out.close();
                        out2.flush();
                        out2.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If the rename fails, the URI is built from the original cached file instead
                    // of the named one.
                    if (file.renameTo(newFile))
                        file = newFile;
                    // getUriForFile throws for a file outside the provider's configured paths. The
                    // outer catch then ends the loop, keeping only the URIs added so far.
                    Uri uri = FileProvider.getUriForFile(context, BuildConfig.FILES_AUTHORITY, file);
                    Log.d("TEST", "uri : " + uri.toString());
                    urisList.add(uri);

                    asyncDialog.setProgress(i);
                    i++;

                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so the method still returns the flag as
            // computed up to that point.
            ex.printStackTrace();
        }
        return isImage;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissed first, so the dialog is gone before any menu or chooser appears.
        asyncDialog.dismiss();

        if (result == null) return;

        // The menu works from the first article only, while the image URIs come from the
        // background step.
        if (selectMenu) {
            final Article article = newsList.get(0);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final CharSequence[] items = {"카카오톡 전송", "이미지 및 본문 공유", "이미지 공유", "이미지 저장"};
            // Header text for the menu options that send text: title, media name, date, then the
            // content with the listed HTML tags removed.
            final String noticeText = article.getTitle() + "\n" + article.getMedia_name() + "\n"
                    + article.getNews_date() + "\n" + removeHtmlTag(article.getContent());

            builder.setTitle("공유 방법 선택")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent shareIntent;

                            switch (which) {
                                case 0:
                                    // A null launch intent means the named package is not
                                    // installed, so a toast is shown instead of sending.
                                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");

                                    if (launchIntent != null) {
                                        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                        shareIntent.setType("image/*");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, noticeText);
                                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                                        shareIntent.setPackage("com.kakao.talk");
                                        context.startActivity(shareIntent);
                                    } else { //미설치하였을때
                                        Toast.makeText(context, "카카오톡 프로그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                                    }

                                    break;
                                // Sends the prepared images together with the notice text through
                                // the system chooser.
                                case 1:
                                    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    shareIntent.setType("image/*");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, noticeText);
                                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                                    context.startActivity(Intent.createChooser(shareIntent, "선택:"));
                                    break;
                                // Same as option 1 but without EXTRA_TEXT, so only the images are
                                // sent.
                                case 2:
                                    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    shareIntent.setType("image/*");
                                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                                    context.startActivity(Intent.createChooser(shareIntent, "선택:"));
                                    break;
                                // Needs both read and write storage permission. Without them, a
                                // dialog pointing to app settings is shown instead.
                                case 3:
                                    if (MyApplication.checkPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                            && MyApplication.checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                        for (Article news : imageList) {
                                            String folderName = "";

                                            // When external storage is not mounted, the folder
                                            // path is built under the system root directory
                                            // instead.
                                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                                folderName = Environment.getRootDirectory().getAbsolutePath() + SAVE_FOLDER;
                                                Log.d("TEST", "내부저장소 : " + folderName);
                                            } else {
                                                folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + SAVE_FOLDER;
                                                Log.d("TEST", "외부저장소 : " + folderName);
                                            }
                                            // 디렉토리 없을경우 생성
                                            File directory = new File(folderName);
                                            if (!directory.exists())
                                                directory.mkdirs();

                                            // Downloader receives only the image URL, paper and
                                            // media name. One Downloader task is started per
                                            // queued image.
                                            Article saveNews = new Article();

                                            saveNews.setGetImage_url(news.getGetImage_url());
                                            saveNews.setPaper(news.getPaper());
                                            saveNews.setMedia_name(news.getMedia_name());

                                            new Downloader(context).execute(saveNews);
                                        }
                                    } else {
                                        showRequestPermissionDialog();
                                    }
                                    break;
                            }
                        }
                    });

            // 다이얼로그를 화면에 노출합니다.
            builder.create().show();
        } else {
            // Chooser branch, used when the task was not built for the menu.
            Intent intent = new Intent();
            // True means some article lacked a coordinate, so only titles and links go out as
            // plain text.
            if (result) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
                // Here every article had a coordinate, so text is still empty and the image URIs
                // carry the content.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisList);
                intent.setType("image/*");
            }
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_shared)));
        }
    }

    /**
     * Explains why storage permission is needed and offers to open the settings.
     */
    private void showRequestPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("파일을 다운로드하기 위해서 권한 동의가 필요합니다.\n지면기사를 저장하는 용도로 사용됩니다.\n설정에서 활성해 주세요.");
        builder.setPositiveButton("설정",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens this app's own details page in settings, where permissions can
                            // be switched on.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            // Falls back to the general application list when no activity handles
                            // the per-app details page.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            context.startActivity(intent);
                        }
                    }
                });

        // Has no action of its own; the button click closes the dialog.
        builder.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();
    }

    /**
     * Blocks the calling thread until Glide has the original-size file in its cache, so it belongs
     * in doInBackground. Any exception is logged and turned into null.
     */
    private File getImage(String url) {
        try {
            return Glide.with(context)
                    .load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception ex) {
            Log.w("SHARE", "Sharing " + url + " failed", ex);
            return null;
        }
    }

    /**
     * Keeps everything up to and including the last '/'. For example, "/a/b/c.0" gives "/a/b/".
     * With no slash, lastIndexOf is -1 and the result is "".
     */
    private String getFilePath(String path) {
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * Builds a single-image ACTION_SEND chooser with a fixed subject and text for the given URI.
     */
    private void share(Uri local) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared image");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Look what I found!");
        shareIntent.putExtra(Intent.EXTRA_STREAM, local);
        context.startActivity(Intent.createChooser(shareIntent, "Share image"));
    }

    /**
     * Removes only these exact literal tags: <b>, <font size="1"> to "8", <br />, </font> and
     * </b>. Other markup stays, and a null argument throws NullPointerException.
     */
    private String removeHtmlTag(String oldStr) {
        return oldStr.replace("<b>", "").replace("<font size=\"1\">", "").replace("<font size=\"2\">", "")
                .replace("<font size=\"3\">", "").replace("<font size=\"4\">", "").replace("<font size=\"5\">", "")
                .replace("<font size=\"6\">", "").replace("<font size=\"7\">", "").replace("<font size=\"8\">", "")
                .replace("<br />", "").replace("</font>", "").replace("</b>", "");
    }

}
