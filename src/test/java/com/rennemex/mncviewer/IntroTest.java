/*
 * Runs the intro splash and the tutorial as the launcher would start them. The int "tutorialShow"
 * in the "tutorial" preferences decides where the intro leads: the tutorial when it is absent or
 * 0, and the main screen when it is 1. Closing the tutorial with its box ticked is what stores the
 * 1. The network state reported by the ConnectivityManager shadow decides which notice toast the
 * intro shows.
 */
package com.rennemex.mncviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the intro splash and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the choice with a default of 0, which is what a fresh install reports.
     */
    private int tutorialShow() {
        return app.getSharedPreferences("tutorial", 0).getInt("tutorialShow", 0);
    }

    @Test
    public void firstRunShowsAnimatedIntroThenTutorial() {
        // Uses the launch intent that the package manager reports for the app, so the intro starts
        // as it does from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        // With Robolectric's default network state, the intro toasts the mobile-data cost notice.
        assertEquals("3G/LTE를 이용하여 서비스를 이용하시면 별도의 데이터 사용료가 발생할 수 있습니다.", ShadowToast.getTextOfLatestToast());

        // Host.started polls because the intro starts its next screen only later. By then it has
        // run an alpha animation on its intro view and is finishing itself.
        Intent next = Host.started(intro);
        assertTrue(shadowOf(intro.intro).getAnimations().get(0) instanceof AlphaAnimation);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void savedTutorialChoiceLeadsToMainScreen() {
        // commit writes synchronously, so the choice is stored before the intro reads it.
        app.getSharedPreferences("tutorial", 0).edit().putInt("tutorialShow", 1).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(SherlockActionBar.class.getName(), Host.started(intro).getComponent().getClassName());
    }

    @Test
    public void connectionNoticeFollowsNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network gives no toast at all.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertNull(ShadowToast.getTextOfLatestToast());

        // With Wi-Fi disconnected and no mobile network info at all, the intro still toasts the
        // connection check.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only device
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals("인터넷 연결상태를 확인해주십시오", ShadowToast.getTextOfLatestToast());

        // The reset keeps the next assertion from passing on the previous toast.
        ShadowToast.reset();
        // With both networks disconnected, the intro shows the same connection toast.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals("인터넷 연결상태를 확인해주십시오", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialCloseWithBoxTickedSavesChoice() {
        // Ticking the box and closing stores 1, opens the main screen and finishes the tutorial.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ((CheckBox) tutorial.findViewById(R.id.checkNotice)).setChecked(true);
        tutorial.findViewById(R.id.close).performClick();

        assertEquals(1, tutorialShow());
        assertEquals(SherlockActionBar.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialCloseUntickedOrBackOpensMainScreenOnly() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // Closing without the tick leaves the stored value at 0 but still opens the main screen;
        // the back key does the same and finishes the tutorial.
        tutorial.findViewById(R.id.close).performClick();
        assertEquals(0, tutorialShow());
        assertEquals(SherlockActionBar.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        TutorialActivity back = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(SherlockActionBar.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }
}
