/*
 * Saves the image of one Article under the name "<media>_<paper>.jpg", built from the article's
 * media name and paper. Up to API 29 the image is streamed directly into a Mobile_Viewer folder
 * and announced to the media scanner. On newer versions Glide downloads it, and it is re-encoded
 * as PNG into the app folder and into MediaStore Downloads. The saved flag is set only if no
 * exception escapes doInBackground, and onPostExecute turns that flag into a success or failure
 * toast.
 */
package com.rennemex.mncviewer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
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

public class Downloader extends AsyncTask<Article, Void, Void> {
    /**
     * Folder appended to the storage root, and passed to getExternalFilesDir on newer versions.
     */
    private final String SAVE_FOLDER = "/Mobile_Viewer";

    private Context mContext;
    /**
     * Holds "/" plus the file name; both branches declare their own localPath for the real path.
     */
    private String localPath = "";
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean saved = false;

    public Downloader(Context mContext){
        this.mContext=mContext;
    }

    @Override
    protected Void doInBackground(Article... param) {

        // Only the first Article is used; media "A" and paper "3" give "A_3".
        String media_code = param[0].getMedia_name() + "_" + param[0].getPaper();
        String link = param[0].getGetImage_url();
        String fileNames = media_code + ".jpg";

        localPath = "/" + fileNames;

        Log.d("TEST", "Downloader param[0] : " + link);
        Log.d("TEST", "localPath : " + localPath);

        try{

            // Up to API 29 the image is written by path into shared storage; later versions use
            // app storage and MediaStore.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                URL url = new URL(link);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();
                // The length is only logged; -1 means the server gave none.
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                String extStorageDirectory = "";
                String localPath = "";
                // Falls back to the system root directory when external storage is not mounted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    extStorageDirectory = Environment.getRootDirectory().getAbsolutePath() + SAVE_FOLDER;
                else
                    extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + SAVE_FOLDER;

                localPath = extStorageDirectory + "/" + fileNames;

                Log.d(getClass().getName(), "localPath : " +  localPath);

                //디렉토리가 없으면 디렉토리 생성
                File mkDir = new File(extStorageDirectory);
                if (!mkDir.exists()) {
                    mkDir.mkdirs();
                }

                // Output stream to write file
                // Download the file
                InputStream input = new BufferedInputStream(url.openStream());
                // Bytes come from a fresh connection via openStream, and a file with the same name
                // is overwritten.
                OutputStream output = new FileOutputStream(localPath);

                byte data[] = new byte[1024];

                int count = 0;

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
                // Asks the media scanner to index the file so gallery apps list it.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));


            }else{
                String localPath = mContext.getExternalFilesDir(SAVE_FOLDER).getAbsolutePath();

                //디렉토리 없으면 디렉토리 생성
                File mkDir = new File(localPath);
                if (!mkDir.exists()) {
                    mkDir.mkdirs();
                }

                String fileName = fileNames;
                // Blocks on Glide; a null result makes the next line throw, which ends in the
                // outer catch and leaves saved false.
                File imageFile = getImage(mContext, link);

                if(!imageFile.isDirectory()){
                    imageFile.mkdirs();
                }

                String path = imageFile.getPath();

                // decodeFile returns null for undecodable data, which likewise ends in the outer
                // catch with saved false.
                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);

                File file = new File(mkDir, fileName);
                OutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so quality 100 has no effect; the name keeps its ".jpg" ending.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                // Ready the images data
                ContentValues values = new ContentValues();

                // IS_PENDING set to 1 below keeps the entry hidden from other apps until it is
                // reset after the write.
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
                    // A second PNG encoding of the cached file is written through the descriptor
                    // of the new Downloads entry.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
                    if (pfd != null) {
                        InputStream inputStream = getImageInputStram(android.graphics.BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true));
                        byte inputData[] = getBytes(inputStream);
                        FileOutputStream fos2 = new FileOutputStream(pfd.getFileDescriptor());
                        fos2.write(inputData);

                        fos2.close();
                        inputStream.close();
                        pfd.close();

                        resolver.update(uri, values, null, null);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException io) {
                    io.printStackTrace();
                }

                // Only IS_PENDING is sent, set to 0 so the entry becomes visible; this runs even
                // if the write failed.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
            // Errors in the MediaStore write are caught inside the branch, so they do not keep
            // this flag from being set.
            saved = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Toast t = Toast.makeText(mContext, saved ? "이미지가 저장되었습니다." : "다운로드 실패", Toast.LENGTH_SHORT);
        t.show();

    }

    /**
     * Blocks on get() until Glide has the file in its cache; any exception is logged and null is
     * returned.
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

    /**
     * Encodes the bitmap as PNG into memory and returns a stream over those bytes.
     */
    private InputStream getImageInputStram(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte bitmapData[] = stream.toByteArray();
        return new ByteArrayInputStream(bitmapData);
    }
    /**
     * Reads to the end of the stream in 1 KB chunks and leaves the stream open.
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
}
