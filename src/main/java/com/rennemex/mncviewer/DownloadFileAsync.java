/*
 * Downloads a batch of images whose URLs arrive as one comma-separated string, and saves each
 * under the name at the same index in a comma-separated name list. That list comes from the
 * constructor or, when it is empty, from the "filenames" cookie. onPreExecute shows a horizontal
 * progress dialog, doInBackground advances it through publishProgress, and onPostExecute dismisses
 * it. On API 29 and below each URL is streamed straight to a .jpg file in a Mobile_Viewer folder
 * and announced to the media scanner; on newer versions Glide fetches the file, which is
 * re-encoded as PNG into the app's own folder and into the MediaStore Downloads collection. A
 * failure in one file skips that file, and saveImgCnt counts the files that got through.
 */
package com.rennemex.mncviewer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;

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

public class DownloadFileAsync extends AsyncTask<String, String, String> {

    private Context mContext;
    /**
     * URL-encoded, comma-separated file names matched to the URLs by index; null or empty means
     * they are read from the cookie instead.
     */
    String filenames = "";
    /**
     * Used only as the progress bar maximum; progress values are 1-based URL indexes, so the bar
     * fills only when this equals the URL count.
     */
    int fileCount = 0;
    private Dialog dialog;
    /**
     * Counts files whose iteration finished without an exception; read on the UI thread after the
     * loop ends.
     */
    private int saveImgCnt = 0;
    /**
     * Set in onPreExecute so the dialog's close listener can cancel this task.
     */
    private AsyncTask<String, String, String> downloadAsync = null;
    private ProgressDialog mDlg;

    public DownloadFileAsync(Context mContext, String filenames, int fileCount){
        this.mContext = mContext;
        this.filenames = filenames;
        this.fileCount = fileCount;

    }

    @Override
    protected void onPreExecute() {

        // Assigned before the dialog is shown, so the close button never finds it null.
        downloadAsync = this;
        mDlg = new ProgressDialog(mContext);
        mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDlg.setMax(fileCount);
        // The back key cannot dismiss the dialog; the close button is the only way out before the
        // work ends.
        mDlg.setCancelable(false);
        mDlg.setMessage("선택한 이미지 다운로드 중..\n 잠시만 기다려주세요.");
        mDlg.setButton(Dialog.BUTTON_NEGATIVE, "닫기", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Interrupts the worker, and the next isCancelled check returns early; AsyncTask
                // then calls onCancelled rather than onPostExecute, so no result toast appears.
                downloadAsync.cancel(true);    // AsyncTask 종료
            }
        });
        mDlg.show();
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... param) {

        System.out.println(param.toString());
        // Only the first parameter is read; it carries all URLs joined by commas.
        String[] urls = param[0].split(",");

        try {

            if(filenames != null && !filenames.equals("")) {
                // Decoding happens before splitting, so an encoded comma becomes a separator:
                // "a%2Cb" decodes to "a,b" and yields two names.
                filenames = URLDecoder.decode(filenames, "UTF-8");
            } else {
                filenames = URLDecoder.decode(getCookie("filenames"), "UTF-8");
            }
            // fName[i] pairs with urls[i]; with fewer names than URLs, the index error is not
            // caught per file and falls to the outer catch, which ends the whole loop.
            String [] fName = filenames.split(",");

            // Splitting an empty string gives one empty element, so this check is what skips the
            // loop when no URLs were passed.
            if(urls.length > 0 && !urls[0].isEmpty()) {

                for (int i = 0; i < urls.length; i++) {

                    try {
                        // The pause also gives a cancel request's interrupt a place to land before
                        // the next file starts.
                        Thread.sleep(100); //0.1초간 스레드를 잠재운다

                        if (isCancelled()) return null;    // 작업 취소 요청 시 작업 중단

                        // Up to API 29 the file is written by path into shared storage; later
                        // versions go through app storage and MediaStore.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                            URL url = new URL(urls[i]);
                            String fileName = fName[i];

                            URLConnection conection = url.openConnection();
                            conection.connect();
                            // getting file length
                            int lenghtOfFile = conection.getContentLength();
                            // The length is only logged; getContentLength gives -1 when the server
                            // does not send it.
                            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                            String extStorageDirectory = "";
                            String localPath = "";
                            // Falls back to the system root directory when external storage is not
                            // mounted.
                            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                                extStorageDirectory = Environment.getRootDirectory().getAbsolutePath() + "/Mobile_Viewer";
                            else
                                extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mobile_Viewer";

                            // resolveInside throws for names that leave the folder, such as
                            // "../x", so that file is skipped and not counted.
                            localPath = resolveInside(new File(extStorageDirectory), fileName + ".jpg").getPath();

                            Log.d(getClass().getName(), "localPath : " +  localPath);

                            //디렉토리가 없으면 디렉토리 생성
                            File mkDir = new File(extStorageDirectory);
                            if (!mkDir.exists()) {
                                mkDir.mkdirs();
                            }

                            // Output stream to write file
                            // Download the file
                            InputStream input = new BufferedInputStream(url.openStream());
                            // The bytes come from a second connection opened by openStream, while
                            // the one above served only for the length. An existing file of the
                            // same name is overwritten.
                            OutputStream output = new FileOutputStream(localPath);

                            byte data[] = new byte[1024];

                            int count = 0;

                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            while ((count = input.read(data)) != -1) {
                                // writing data to file
                                output.write(data, 0, count);
                            }

                            // flushing output
                            output.flush();

                            // closing streams
                            output.close();
                            input.close();

                            File file = new File(localPath);
                            // Asks the media scanner to index the new file so gallery apps list
                            // it.
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));


                        } else {
                            String fileName = fName[i];

                            String localPath = mContext.getExternalFilesDir("/Mobile_Viewer").getAbsolutePath();

                            //디렉토리 없으면 디렉토리 생성
                            File mkDir = new File(localPath);
                            if (!mkDir.exists()) {
                                mkDir.mkdirs();
                            }

                            // Blocks until Glide has the file in its cache; null stands for any
                            // failure and skips this URL.
                            File imageFile = getImage(mContext, urls[i]);
                            if (imageFile == null) throw new IOException("Download failed: " + urls[i]);

                            if (!imageFile.isDirectory()) {
                                imageFile.mkdirs();
                            }

                            String path = imageFile.getPath();

                            Bitmap decoded = android.graphics.BitmapFactory.decodeFile(path);
                            // decodeFile returns null for data that is not a decodable image.
                            if (decoded == null) throw new IOException("Not an image: " + urls[i]);
                            // A mutable ARGB_8888 copy of the decoded image is what gets
                            // compressed.
                            Bitmap bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);

                            // The name is used as given, with no ".jpg" added as in the branch
                            // above.
                            File file = resolveInside(mkDir, fileName);
                            OutputStream fos = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();

                            // Ready the images data
                            ContentValues values = new ContentValues();

                            // IS_PENDING set to 1 below keeps this Downloads entry hidden from
                            // other apps until it is reset to 0 after the write.
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                            // 파일을 쓰기 작업을 하기 위해서 필요한 저장 공간을 독점
                            values.put(MediaStore.Images.Media.IS_PENDING, 1);

                            // insert the values to provide a uri ( location ) for the images
                            ContentResolver resolver = mContext.getContentResolver();

                            //파일의 위치를 가지는 Uri 생성 : 파일이 저장되기 위한 URI 공간 할당.
                            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                            // MediaStore 를 통해서 Uri 값을 얻었으면 openFileDescriptor를 이용해서 데이터를 저장
                            try {
                                // A second PNG encoding of the cached file is written through the
                                // descriptor for the new entry.
                                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
                                if (pfd != null) {
                                    // The cached file is decoded again rather than reusing bitmap,
                                    // then encoded to PNG in memory.
                                    InputStream inputStream = getImageInputStram(android.graphics.BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true));
                                    byte inputData[] = getBytes(inputStream);
                                    FileOutputStream fos2 = new FileOutputStream(pfd.getFileDescriptor());
                                    fos2.write(inputData);

                                    fos2.close();
                                    inputStream.close();
                                    pfd.close();

                                    // Re-applies the same values, with IS_PENDING still 1.
                                    resolver.update(uri, values, null, null);
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }

                            // Only IS_PENDING is sent in this update, set to 0 so the entry
                            // becomes visible; this runs even when the write above failed.
                            values.clear();
                            values.put(MediaStore.Images.Media.IS_PENDING, 0);
                            resolver.update(uri, values, null, null);
                        }

                        // Reached only when nothing above threw for this file. Progress is the
                        // 1-based index, not this count: if file 2 of 3 fails, file 3 still
                        // publishes "3" and the bar reaches the end.
                        saveImgCnt++; // 저장된 이미지 수

                        // updating progress bar - update 값 변경하여 퍼센티지 변경
                        publishProgress("" + (i + 1));

                    } catch (InterruptedException e) {
                        // A cancel interrupt during the sleep lands here; the loop moves to the
                        // next index, where isCancelled stops it.
                        e.printStackTrace();
                    } catch (IOException e) {
                        // IOException, including the ones thrown above for failed downloads, skips
                        // only this file.
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Any other exception ends the loop; files saved before it still count.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves name against baseDir and requires the canonical path to start with the base path
     * plus a separator. Canonical paths resolve ".." and symbolic links, so "a.jpg" passes while
     * "../a.jpg" and "." fail. The separator also keeps a sibling such as "Mobile_Viewer2" from
     * matching.
     */
    private File resolveInside(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Encodes the bitmap as PNG into a memory buffer and returns a stream over those bytes, so the
     * whole image is held in memory.
     */
    private InputStream getImageInputStram(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte bitmapData[] = stream.toByteArray();
        return new ByteArrayInputStream(bitmapData);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Parses back the index string published by doInBackground.
        mDlg.setProgress(Integer.parseInt(values[0]));
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all the bytes; the stream is not
     * closed here.
     */
    private  byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String args) {
        // dismiss the dialog after the file was downloaded

        mDlg.dismiss();
        // saveImgCnt counts only saved files, so a batch in which every file failed shows the "no
        // images" message.
        if(saveImgCnt > 0) {
            Toast.makeText(mContext, saveImgCnt + " 개의 이미지가 저장되었습니다..", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "저장할 이미지가 없습니다.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Looks up name in the cookies that CookieManager holds for the service address. Pairs are
     * split on ";" and trimmed, and the first one whose text starts with name wins, so
     * "filenamesX=v" also matches "filenames". The value is the part between the first and second
     * "=": "a=b=c" gives "b". Returns "" when there are no cookies, no match or no value.
     */
    public String getCookie(String name) {
        String serviceAddr = CommonUtilities.getServiceAddr();
        String cookieList = CookieManager.getInstance().getCookie(serviceAddr);
        String retVal = "";
        if (cookieList == null) return retVal;
        String[] pairs = cookieList.split(";");
        for (String pair : pairs) {
            if (!pair.trim().startsWith(name)) continue;
            String[] nameValue = pair.trim().split("=");
            if (nameValue.length <= 1) break;
            retVal = nameValue[1];
            break;
        }
        return retVal;
    }

    /**
     * Runs Glide's download-only request and blocks on get() until the file is in Glide's cache,
     * so it must run off the main thread; any exception is logged and null is returned.
     */
    private File getImage(Context context, String imageUrl){
        // get file by using glide download method
        try {
            return Glide.with(context).downloadOnly().load(imageUrl).submit().get();
        } catch (Exception e) {
            String message = "Sharing " + imageUrl + " failed";
            Log.w("SHARE", message, e);
            return null;
        }
    }
}
