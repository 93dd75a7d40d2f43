/*
 * Splash screen that warns when the device is on mobile data or has no connection, and fades in
 * the intro image from a background thread. After three seconds it opens the tutorial on first run
 * or the main screen afterwards. It then finishes itself, so the back key does not return here.
 */
package com.rennemex.mncviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

public class IntroActivity extends Activity {

    ImageView intro;  //인트로 이미지
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        intro = findViewById(R.id.intro);
        actionBar = getActionBar();
        actionBar.hide();   //상단 액션바 숨김

        //인트로 시작전 연결상태 확인
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first and shows no message, mobile data gets a cost warning, and
        // anything else gets a connectivity warning.
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        //wifi 연결 우선
        if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {


        } else if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

            Toast.makeText(this, "3G/LTE를 이용하여 서비스를 이용하시면 별도의 데이터 사용료가 발생할 수 있습니다.", Toast.LENGTH_LONG).show();


        } else {
            Toast.makeText(this, "인터넷 연결상태를 확인해주십시오", Toast.LENGTH_LONG).show();
        }


        //쓰레드를 이용한 인트로 시작
        Thread initSplashTread = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    // The animation is loaded on the worker thread but started through
                    // runOnUiThread, since views may be touched only on the UI thread.
                    final Animation go = AnimationUtils.loadAnimation(IntroActivity.this, R.anim.alpha);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            intro = findViewById(R.id.intro);
                            intro.startAnimation(go);
                        }
                    });
                    // The sleep begins right after the animation is posted, so the splash lasts
                    // about three seconds from then.
                    Thread.sleep(3000); //3초간 인트로 화면 유지
                    isIntro();

                }catch(Exception e){
                }
            }
        });
        initSplashTread.start(); //쓰레드 시작

    }

    private void isIntro(){

        SharedPreferences shared = getSharedPreferences("tutorial", MODE_PRIVATE);
        // A missing key reads as 0, so the tutorial shows until something stores 1 under
        // "tutorialShow".
        int isIntro = shared.getInt("tutorialShow", 0);

        Intent intent;

        if(isIntro != 1) {
            intent = new Intent(IntroActivity.this, TutorialActivity.class);
        }else{
            intent = new Intent(IntroActivity.this, SherlockActionBar.class);
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

}
