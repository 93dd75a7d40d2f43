/*
 * Process-wide application object that holds the current ID string and the current Article, which
 * the share dialogs and the header drawing read. setArticle must run before shareSimpleArticle,
 * shareOnlineArticle, shareArticle or createHeader, because they read the stored article. Static
 * helpers request and check the external storage write permission. Share dialogs offer two
 * choices: a system chooser for plain text, or a direct send to one fixed messenger package. Image
 * helpers draw a header strip above a decoded image, download bitmaps, save JPEGs under external
 * storage and move files into the Mobile_Viewer folder, then ask the media scanner to index them.
 */
package com.rennemex.mncviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class MyApplication extends Application {
    public Context mMainContext = null;

    /**
     * Only stored and returned through getmID and setmID here; Android keeps one Application
     * instance per process, so any activity holding it sees the same value.
     */
    private String mID;

    /**
     * Article that the share and header methods read. It stays null until setArticle is called,
     * and those methods dereference it directly.
     */
    private Article article;

    @Override
    public void onCreate() {
        super.onCreate();
    }


    public String getmID() {
        return mID;
    }

    public void setmID(String mID) {
        this.mID = mID;
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    /*
     * 필요한 퍼미션을 사용자가 가지고 있는지 체크한다.
     * 권한이 없으면 요청할 다이얼로그를 띄우도록 한다. (Marshmallow 이상)
     */

    static int PERMISSIONS_REQUEST_STROAGE = 1;

    /**
     * Single permission passed to requestPermissions; the grant result comes back to the
     * activity's onRequestPermissionsResult under request code 1.
     */
    static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /*
     * 외부저장소 권한을 요청
     */
    public static void requestExternalPermissions(Activity activity) {
        // Asynchronous: the user's answer arrives later in the activity's
        // onRequestPermissionsResult, where verfyPermission can check the results array.
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, PERMISSIONS_REQUEST_STROAGE);
    }


    /*
     * 요청한 퍼미션에 대해 사용자가 OK를 했는지 확인한다.
     */
    public static boolean verfyPermission(int[] grantResults) {
        // An interrupted permission request delivers an empty results array, so an empty array
        // counts as not granted rather than as all granted.
        if (grantResults.length < 1) {
            return false;
        }

        // Every entry must be granted. For example, {GRANTED, DENIED} returns false at the second
        // entry.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /*
     * 특정 퍼미션을 가지고 있는지 체크
     */
    public static boolean checkPermissions(Context context, String perName) {
        return ContextCompat.checkSelfPermission(context, perName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the passed article, this application object and a true flag to a new ShareTask and
     * starts it; the values from the getter calls above it are not kept.
     */
    public void shareArticle(Activity activity, AQuery aq, Article article) throws IOException {
        article.getTitle();
        article.getContent();
        this.article.getCoordinate();
        new ShareTask(activity, article,this,true).execute();
    }

    /*
     * 전달받은 텍스트 공유
     */
    static final int REQUEST_CODE_SHARE = 8014;

    /**
     * Shares the stored article's title and news contents joined by a newline. The dialog's item
     * index picks the route: 0 opens a chooser, 1 targets the fixed package.
     */
    public void shareSimpleArticle(Activity activity) {

        final CharSequence shareItem[] = {"제목 및 내용 공유", "카카오톡 전송"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String news_contents = article.getNews_contents();
        final String text = article.getTitle() + "\n" + news_contents;

        builder.setTitle("공유 방법 선택")
                .setItems(shareItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                // REQUEST_CODE_SHARE lets the activity recognise the share result
                                // in onActivityResult.
                                activity.startActivityForResult(Intent.createChooser(sendIntent, "공유 프로그램 선택:"), REQUEST_CODE_SHARE);
                                break;

                            case 1:
                                try {
                                    Intent kakaoIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    kakaoIntent.setType("text/plain");
                                    kakaoIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    // Restricting the intent to one package makes
                                    // startActivityForResult throw ActivityNotFoundException when
                                    // that app is absent; the catch below turns this into a toast.
                                    kakaoIntent.setPackage("com.kakao.talk");
                                    activity.startActivityForResult(kakaoIntent, REQUEST_CODE_SHARE);
                                } catch (Exception e) {
                                    Toast.makeText(activity, "카카오톡 프로그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            default:
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same two-choice dialog as shareSimpleArticle, but it sends the caller's share_text unchanged
     * and does not touch the stored article.
     */
    public void multiShareOnlineArticle(Activity activity, final String share_text) {

        final CharSequence shareItem[] = {"제목 및 기사링크 공유", "카카오톡 전송"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("공유 방법 선택")
                .setItems(shareItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                                activity.startActivityForResult(Intent.createChooser(sendIntent, "공유 프로그램 선택:"), REQUEST_CODE_SHARE);
                                break;

                            case 1:
                                try {
                                    Intent kakaoIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    kakaoIntent.setType("text/plain");
                                    kakaoIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                                    kakaoIntent.setPackage("com.kakao.talk");
                                    activity.startActivityForResult(kakaoIntent, REQUEST_CODE_SHARE);
                                } catch (Exception e) {
                                    Toast.makeText(activity, "카카오톡 프로그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            default:
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds the share text from the stored article before the dialog shows, so the listener sends
     * text fixed at the time of the call.
     */
    public void shareOnlineArticle(Activity activity) {

        final CharSequence shareItem[] = {"제목 및 기사링크 공유", "카카오톡 전송"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String share_text;

        // A missing link, given as an empty string or the literal text "false", reduces the share
        // text to the title alone. Otherwise title, media name, news time and link each go on
        // their own line.
        if (article.getLink_url().equals("") || article.getLink_url().equals("false")) {
            share_text = article.getTitle();
        } else {
            share_text = article.getTitle() + "\n" + article.getMedia_name() + "\n" + article.getNewsTime()
                    + "\n" + article.getLink_url();
        }

        builder.setTitle("공유 방법 선택")
                .setItems(shareItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                                activity.startActivityForResult(Intent.createChooser(sendIntent, "공유 프로그램 선택:"), REQUEST_CODE_SHARE);
                                break;

                            case 1:
                                try {
                                    Intent kakaoIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    kakaoIntent.setType("text/plain");
                                    kakaoIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                                    kakaoIntent.setPackage("com.kakao.talk");
                                    activity.startActivityForResult(kakaoIntent, REQUEST_CODE_SHARE);
                                } catch (Exception e) {
                                    Toast.makeText(activity, "카카오톡 프로그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            default:
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * 기사 내용 정제 Html tag 제거
     */
    public String removeHtmlTag(String contents) {

        // Removes only these exact tag spellings; any other markup survives. For example,
        // "<b>Hi</b><br />" becomes "Hi", but "<i>Hi</i>" is returned unchanged.
        contents = contents.replace("<b>", "");
        contents = contents.replace("<font size=\"1\">", "");
        contents = contents.replace("<font size=\"2\">", "");
        contents = contents.replace("<font size=\"3\">", "");
        contents = contents.replace("<font size=\"4\">", "");
        contents = contents.replace("<font size=\"5\">", "");
        contents = contents.replace("<font size=\"6\">", "");
        contents = contents.replace("<font size=\"7\">", "");
        contents = contents.replace("<font size=\"8\">", "");
        contents = contents.replace("<br />", "");
        contents = contents.replace("</font>", "");
        contents = contents.replace("</b>", "");

        return contents;
    }

    /*
     * URL 형식의 문자열에서 key value pair 들을 map 으로 반환
     *
     * input - Url String
     * output - Key value pair 가 들어 있는 map 객체
     */
    public static Map<String, String> getQueryMap(String query) {

        // Expects the query part only. For a full URL such as "x?a=1", the first key would be
        // "x?a".
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();

        for (String param : params) {
            // Only pairs that split into exactly two pieces are stored. "a=1&b&c=2=3" yields
            // {a=1}; "a=" is also dropped, since split discards the trailing empty piece. A
            // repeated key keeps its last value.
            String name = param.split("=")[0];
            if (param.split("=").length == 2)
                map.put(name, param.split("=")[1]);
        }
        return map;
    }

    public Bitmap createHeader(File src) {

        // The header's size and text size are chosen in three width bands of the decoded image:
        // under 400, 400 to 519, and 520 or more.
        Bitmap originImg = BitmapFactory.decodeFile(src.getAbsolutePath());
        Bitmap bm = null;

        if (originImg.getWidth() < 400) {
            // Narrow images get a fixed 400x50 canvas that is scaled down to the image width
            // later. Images 520 or wider get a header at their own width, 60 pixels high.
            bm = Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888);
        } else if (400 <= originImg.getWidth() && originImg.getWidth() < 520) {
            bm = Bitmap.createBitmap(520, 55, Bitmap.Config.ARGB_8888);
        } else {
            bm = Bitmap.createBitmap(originImg.getWidth(), 60, Bitmap.Config.ARGB_8888);
        }


        Calendar cal = Calendar.getInstance();
        cal.set(2018, 9, 18);
        Date currentTime = cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("(E)", Locale.KOREA);
        String dayOfWeek = dateFormat.format(currentTime);

        String media_name = article.getMedia_name() + "_" + article.getPaper(); // 매체명_지면

        Canvas canvas = new Canvas(bm);

        // Opaque white background, so the JPEG output has no transparent area.
        canvas.drawARGB(255, 255, 255, 255);

        Paint paint = new Paint();
        paint.setColor(Color.rgb(50, 50, 50));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // 이미지 크기에 따라 글자 크기 조정
        if (originImg.getWidth() < 400) {
            paint.setTextSize(20);
        } else if (400 <= originImg.getWidth() && originImg.getWidth() < 520) {
            paint.setTextSize(25);
        } else {
            paint.setTextSize(30);
        }

        paint.setTextAlign(Paint.Align.LEFT); // 글씨가 왼쪽부터 시작하도록 설정함
        canvas.drawText("", 20, canvas.getHeight() / 2 + 10, paint);
        paint.setTextAlign(Paint.Align.RIGHT); // 글씨가 오른쪽부터 시작하도록 설정함
        // Right-aligned media name and paper, 20 pixels in from the right edge. The baseline sits
        // 10 pixels below the vertical centre; for a 50-pixel-high canvas that is y = 35.
        canvas.drawText(media_name, canvas.getWidth() - 20, canvas.getHeight() / 2 + 10, paint); // 오른쪽부터 언론사명까지


        // Shrinks the fixed-width header to the image width, keeping its aspect ratio. For a
        // 300-wide image, 400x50 becomes 300x37. For a 450-wide image, 520x55 becomes 450x47
        // (integer division).
        if (originImg.getWidth() < 400) {
            int resized_width = bm.getWidth() * originImg.getWidth() / 400;
            int resized_height = bm.getHeight() * originImg.getWidth() / 400;
            bm = Bitmap.createScaledBitmap(bm, resized_width, resized_height, false);
        } else if (400 <= originImg.getWidth() && originImg.getWidth() < 520) {
            int resized_width = bm.getWidth() * originImg.getWidth() / 520;
            int resized_height = bm.getHeight() * originImg.getWidth() / 520;
            bm = Bitmap.createScaledBitmap(bm, resized_width, resized_height, false);
        }

        // Stacks the header above the original image.
        return mergeBitmap(bm, originImg);

    }


    public Bitmap mergeBitmap(Bitmap bmp1, Bitmap bmp2) {

        // The result takes its width from bmp2 only, so any part of bmp1 wider than bmp2 is cut
        // off. The height is the sum of both heights.
        Bitmap result = Bitmap.createBitmap(bmp2.getWidth(), bmp1.getHeight() + bmp2.getHeight(), Bitmap.Config.ARGB_8888);
        // 해더 이미지
        // 바디 이미지
        Canvas canvas = new Canvas(result);

        // A null Paint draws the bitmap with default settings.
        canvas.drawBitmap(bmp1, 0f, 0f, null); // 해더 이미지 맨 위로
        canvas.drawBitmap(bmp2, 0f, bmp1.getHeight(), null); // 해더 이미지 아래로 바디 이미지
        return result;
    }

    /*
     * Bitmap 을 Mobile_Viewer 폴더에 "(date).jpg" 파일로 저장한다.
     */
    public File convertBitmapToFile(Bitmap bitmap, String date) throws Exception {
        // The Mobile_Viewer directory must already exist; this method does not create it, and the
        // FileOutputStream constructor throws FileNotFoundException otherwise.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/Mobile_Viewer");
        File file = new File(myDir, date + ".jpg");
        // Quality 100, as saveBitmaptoJpeg saves, keeps the image's detail.
        int quality = 100;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses fully into memory first, then writes the whole byte array to the file in a
        // single call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] tempData = stream.toByteArray();


        FileOutputStream outs = new FileOutputStream(file);
        outs.write(tempData);

        outs.flush();
        outs.close();

        return file;
    }


    /*
	 * 파일이름이 유효한지 체크
     */
    final String ILLEGAL_EXP = "[:\\\\/%*?:|\"<>]";

    /**
     * ILLEGAL_EXP is a character class of the characters : \ / % * ? | " < >. Finding any one of
     * them makes the name invalid. Null, empty or whitespace-only names are invalid too.
     */
    public boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().length() == 0)
            return false;
        if (Pattern.compile(ILLEGAL_EXP).matcher(fileName).find())
            return false;

        return true;
    }

    public String makeValidFileName(String input, String replaceStr) {
        // Null or blank input, or a null replacement, yields the current time in milliseconds as
        // the name.
        if (input == null || input.trim().length() == 0 || replaceStr == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        // Replaces each forbidden character individually. With "" as the replacement, "a:b?.jpg"
        // becomes "ab.jpg". The replacement is a regex replacement string, so a '$' or '\' in it
        // has a special meaning.
        return input.replaceAll(ILLEGAL_EXP, replaceStr);
    }

    public void fileMove(Context context, File src, String date) {

        // The source name keeps its own extension. A date "D" and a source "a.png" give
        // "_D_a.png.jpg".
        String fileName = "_" + date + "_" + src.getName() + ".jpg";
        String validateFileName;

        if (!isValidFileName(fileName)) {
            validateFileName = makeValidFileName(fileName, "");
        } else {
            validateFileName = fileName;
        }

        try {
            File directory = new File(Environment.getExternalStorageDirectory() + "/Mobile_Viewer");
            File destination = new File(directory, validateFileName);
            // Creates Mobile_Viewer on first use; the result of mkdirs is not checked.
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            // renameTo returns false instead of throwing when the move cannot happen, for example
            // across file systems. That case shows the failure toast.
            boolean rn = src.renameTo(destination);
            if (rn) {
                // Asks the media scanner to index the moved file so that gallery apps can list it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destination)));
                Toast.makeText(context, "다운로드 성공", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "다운로드 실패", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.d("MainActivity", "e: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Blocking network read. Android throws NetworkOnMainThreadException if this runs on the main
     * thread, and the catch below then returns null.
     */
    public Bitmap getImageFromURL(String imageUrl) {

        Log.d("TEST", "imageURL : " + imageUrl);

        Bitmap bitmap = null;

        try {
            // Any failure, including a malformed URL, an I/O error or a stream BitmapFactory
            // cannot decode, results in a null return.
            URL imgurl = new URL(imageUrl);
            URLConnection ucon = imgurl.openConnection();
            ucon.connect();
            // 이미지 길이 반환
            int length = ucon.getContentLength();
            // 길이를 알 수 없으면 기본 버퍼 크기를 사용
            BufferedInputStream inputStream = length > 0
                    ? new BufferedInputStream(ucon.getInputStream(), length)
                    : new BufferedInputStream(ucon.getInputStream());
            // bitmap 파일로 변환
            bitmap = BitmapFactory.decodeStream(inputStream);
            // getContentLength returns -1 when the size is unknown. BufferedInputStream rejects a
            // size of 0 or less, which is why the buffer size above is chosen by a length check.
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    /*
	 * 특정경로에 특정이름으로 jpg이미지 저장
    */
    public static void saveBitmaptoJpeg(Bitmap bitmap, String folder, String name) {
        // Writes to <external storage>/<folder>/<name>.jpg at JPEG quality 100, creating the
        // folder if needed. Errors are only printed, and the caller gets no result back.
        String ex_storage = Environment.getExternalStorageDirectory().getAbsolutePath();

        // 외부 저장소에 폴더 생성 후 해당 폴더 안에 이름.jpg 로 저장하기 위함.

        String file_name = name + ".jpg";// 이름
        // A folder value with slashes creates nested directories, because mkdirs creates every
        // missing parent.
        String string_path = ex_storage + "/" + folder + "/";
        File file_path;

        try{

            file_path = new File(string_path);
            if(!file_path.isDirectory()){
                file_path.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(string_path + file_name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();


        }catch(FileNotFoundException exception){
            exception.printStackTrace();
        }catch(IOException exception){
            exception.printStackTrace();
        }
    }// end of saveBitmaptoJpeg
}
