/*
 * Checks that the test application is RunFastApplication and that the package's launcher intent
 * resolves to LoginActivity. It then launches that activity by its component's class name, so the
 * test follows whatever the manifest declares. Finally it waits for the login panel to be visible
 * and scrolled into view, for the captcha image to load, and for the agreements to be stored in
 * preferences.
 */
package com.evsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.evsatro.activity.LoginActivity;
import com.evsatro.application.RunFastApplication;
import com.evsatro.util.SharedPreferenceUtil;
import com.example.runfastpeisong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts as its manifest says: RunFastApplication, then the launcher activity showing the
 * login panel with its captcha image and agreements from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginPanel() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RunFastApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.runfastpeisong");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // Class.forName on the component name, rather than LoginActivity.class, so the activity
        // started is the one the manifest names.
        Activity activity = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        waitUntil(() -> activity.findViewById(R.id.ll_all).getVisibility() == View.VISIBLE);
        HorizontalScrollView scroller = activity.findViewById(R.id.scroller_view);
        View login = activity.findViewById(R.id.ll_login);
        // The horizontal scroller holds several panels; a scroll offset equal to the login panel's
        // left edge means that panel is the one in view.
        assertEquals(login.getLeft(), scroller.getScrollX());
        // The captcha image and the agreements come from the platform's server stand-in.
        ImageView captcha = activity.findViewById(R.id.iv_verify_code_register);
        waitUntil(() -> captcha.getDrawable() instanceof BitmapDrawable);
        // The agreements reply is cached in preferences under "agreements"; the test waits for a
        // field name from it rather than a fixed value.
        waitUntil(() -> SharedPreferenceUtil.getString("agreements").contains("agreement_type"));
        System.out.println("Login screen up: " + activity.getTitle());
    }
}
