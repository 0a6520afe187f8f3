package com.evsatro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evsatro.activity.LoginActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.util.NoFastClickUtils;
import com.example.runfastpeisong.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;
import stubserver.PlatformServer;

/**
 * Starts the platform's server stand-in on fresh test data for each test, points the app at it, and
 * gives the tests a way to let replies from other threads reach the main thread.
 */
public abstract class AppTestBase {
    private static int port;
    protected PlatformServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws IOException, ReflectiveOperationException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("runfast.base_url", "http://127.0.0.1:" + port + "/");
        }
        try (InputStream in = AppTestBase.class.getResourceAsStream("/test-data.json")) {
            server = PlatformServer.start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        GlobalVariables.INSTANCE.logout();
        GlobalVariables.INSTANCE.setLongitude(0);
        GlobalVariables.INSTANCE.setLatitude(0);
        // A new process starts with no last click; Robolectric's clock starts anew for each test.
        Field lastViewId = NoFastClickUtils.class.getDeclaredField("lastViewId");
        lastViewId.setAccessible(true);
        lastViewId.setInt(null, 0);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        server.stop();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Logs in through the login screen as the app does and returns the screen it opens next. */
    protected Intent login(String tel, String password) {
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        type(activity, R.id.et_tel, tel);
        type(activity, R.id.et_pwd, password);
        click(activity, R.id.btn_login);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for replies that arrive from okhttp's threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The cabinet polling subscription that a screen's cancelPutMeal started last, or null. */
    protected static Disposable cabinetLoop(Object screen) {
        try {
            Field field = screen.getClass().getDeclaredField("loopDisposable");
            field.setAccessible(true);
            return (Disposable) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
