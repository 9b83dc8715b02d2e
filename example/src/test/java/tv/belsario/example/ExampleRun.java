package tv.belsario.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tv.belsario.screen.BelsarioActivity;

/**
 * Not a test: runs the example app for -Dexample.seconds seconds of real time (its log goes to
 * stdout with -Drobolectric.logging=stdout), then saves its screen to -Dexample.screenshot. Only
 * run when named with -Dtest=ExampleRun (example/run.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The TV is on the LAN, over Ethernet.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));

        // The TV's DIAL service starts the app with -Dexample.dialParam (e.g. "vzb=launch-1"), if given.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class);
        if (System.getProperty("example.dialParam") != null) {
            launch.putExtra("com.amazon.extra.DIAL_PARAM", System.getProperty("example.dialParam"));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher asks for the capabilities (-Dexample.requestCapabilities; the broadcasts are printed) and
        // plays the video -Dexample.play (its guid) through the activity they name.
        if (Boolean.getBoolean("example.requestCapabilities")) {
            shadowOf(app).clearBroadcastIntents();
            app.sendBroadcast(new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("broadcast " + sent.getAction() + " to " + sent.getPackage() + " " + sent.getExtras());
            }
        }
        if (System.getProperty("example.play") != null) {
            Robolectric.buildActivity(BelsarioActivity.class, new Intent("tv.belsario.screen.PLAY")
                    .setClass(app, BelsarioActivity.class).putExtra("guid", System.getProperty("example.play"))).setup();
        }
        long start = System.currentTimeMillis(), end = start + Long.getLong("example.seconds", 20) * 1000;
        // With -Dexample.shotEvery=N the screen is also saved every N seconds to target/example-1.png, -2, ...
        long every = Long.getLong("example.shotEvery", 0) * 1000, nextShot = System.currentTimeMillis() + every;
        int shots = 0;
        // -Dexample.steps="SECONDS:ACTION,...": done at those seconds of the run: shot (the screen to the
        // next target/example-N.png), click017 / click018 (a click on that continuity button), close (back
        // out of the status activity), search (the app enters its search screen).
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("example.steps", "").split(",")));
        steps.remove("");
        ActivityController<? extends Activity> status = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // The system starts a status activity that the app starts, and destroys it when it finishes.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().endsWith(".BelsarioStatusActivity")) {
                status = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup();
            }
            if (status != null && status.get().isFinishing()) {
                status.pause().stop().destroy();
                status = null;
            }
            String step = !steps.isEmpty() && System.currentTimeMillis() - start >= 1000 * Long.parseLong(
                    steps.get(0).split(":")[0]) ? steps.remove(0).split(":")[1] : "";
            if (step.equals("click017")) ((MainActivity) activity).statusButton.performClick();
            if (step.equals("click018")) ((MainActivity) activity).uiButton.performClick();
            if (step.equals("close") && status != null) status.get().onBackPressed();
            if (step.equals("search")) ((MainActivity) activity).enterSearch();
            boolean due = every > 0 && System.currentTimeMillis() >= nextShot;
            if (due) nextShot += every;
            if (due || step.equals("shot")) {
                String path = "target/example-" + (++shots) + ".png";
                save(activity, status == null ? null : status.get(), path);
                System.out.println(new java.util.Date() + " screenshot " + path);
            }
        }
        save(activity, status == null ? null : status.get(), System.getProperty("example.screenshot", "target/example.png"));
    }

    /** Saves the activity's screen, the status activity over it (if any), the popups and the latest toast as a PNG. */
    private static void save(Activity activity, Activity status, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (status != null) {
            status.getWindow().getDecorView().draw(canvas);
        }
        // Popups (e.g. notifications) are windows of their own, at the place they were shown.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                canvas.save();
                canvas.translate(params.x, params.y);
                root.draw(canvas);
                canvas.restore();
            }
        }
        // A toast has a window of its own, outside the activity's views: the latest one shown (Robolectric
        // keeps it) is drawn over the bottom of the screen as a text toast.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            TextView view = new TextView(activity);
            view.setText(toast);
            view.setTextSize(20);
            view.setTextColor(Color.BLACK);
            view.setPadding(48, 24, 48, 24);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFFEEEEEE);
            background.setCornerRadius(48);
            view.setBackground(background);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, bitmap.getHeight() - view.getHeight() - 64);
            view.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
