/*
 * AsyncTask that shows a spinner in onPreExecute, then in doInBackground builds a two-choice share
 * dialog for the text passed as params[0]. It posts the dialog's creation to the UI thread and
 * dismisses the spinner in onPostExecute. Both share routes cast the context to SherlockActionBar
 * to start the share activity, so the context must be that activity.
 */
package com.rennemex.mncviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class ShareArticleSync extends AsyncTask<String, String, String> {

    private Context mContext;
    private ProgressDialog shareDlg;


    /**
     * The context must be a SherlockActionBar activity; doInBackground and the dialog listener
     * cast it directly.
     */
    public ShareArticleSync(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {

        // onPreExecute runs on the UI thread, so the spinner can be created here directly.
        shareDlg = new ProgressDialog(mContext);
        shareDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        shareDlg.setMessage("선택기사 공유 준비 중..\n 잠시만 기다려주세요.");
        shareDlg.show();

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {


        final CharSequence shareItem[] = {"제목 및 원문링크 공유", "카카오톡 전송"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // execute must receive at least one string, because only params[0] is read.
        final String text = params[0].toString();
        Log.d("TEST", "전달받은 text : " + text);

        builder.setTitle("공유 방법 선택")
                .setItems(shareItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                ((SherlockActionBar) mContext).startActivityForResult(Intent.createChooser(sendIntent, "공유 프로그램 선택:"), REQUEST_CODE_SHARE);
                                break;

                            case 1:
                                try {
                                    Intent kakaoIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    kakaoIntent.setType("text/plain");
                                    kakaoIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    // Restricted to one package. If that app is missing,
                                    // startActivityForResult throws ActivityNotFoundException,
                                    // which becomes the toast below.
                                    kakaoIntent.setPackage("com.kakao.talk");
                                    ((SherlockActionBar) mContext).startActivityForResult(kakaoIntent, REQUEST_CODE_SHARE);
                                } catch (Exception e) {
                                    Toast.makeText(mContext, "카카오톡 프로그램이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                                }
                                break;

                            default:
                        }
                    }
                });

        // 다이얼로그는 UI 스레드에서 생성해야 한다.
        ((SherlockActionBar) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // No result is produced; onPostExecute only closes the spinner.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {

        // Assumes onPreExecute already created shareDlg, which AsyncTask guarantees when it is
        // started through execute.
        shareDlg.dismiss();

        super.onPostExecute(result);
    }

    /**
     * Same value as MyApplication.REQUEST_CODE_SHARE, so onActivityResult sees one request code
     * whichever path started the share.
     */
    static final int REQUEST_CODE_SHARE = 8014;
}
