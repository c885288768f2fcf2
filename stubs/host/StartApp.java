/*
 * The start: does the part of the app's host (Android, here Robolectric) and no more. It starts the
 * CMS stand-in, opens the activity that the manifest names for MAIN/LAUNCHER, types the code given
 * as -Dcode (if any) and presses Activate, then runs the main looper for 30 s of its time, starting
 * each activity that the app asks for as the system would, and prints each screen, dialog and toast
 * that the app shows and each log that the stand-in receives. Run it with the README's command;
 * `mvn -B test` does not run it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bririlia.onechannel.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cms.CmsStub;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long STEP_MILLIS = 100;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private String shownScreen = "";
    private int shownDialogs, shownToasts, shownLogs;

    /**
     * Runs the main looper in steps of 100 ms of its time, giving the app's other threads a moment
     * between steps, until done says so or looperMillis have passed. Returns what done says last.
     */
    public static boolean runLooper(long looperMillis, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < looperMillis && !done.getAsBoolean(); t += STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        CmsStub cms = CmsStub.shared();
        System.out.println("CMS stand-in at " + cms.server.url("/api/"));
        Application app = RuntimeEnvironment.getApplication();
        Activity login = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            report();
            ((EditText) login.findViewById(R.id.edtActiveCode)).setText(code);
            login.findViewById(R.id.btnActiveApp).performClick();
            System.out.println("Typed the code " + code + " and pressed Activate");
        }
        runLooper(30000, () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println("The system is asked to " + next.getAction() + " " + next.getDataString());
                }
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                }
            }
            report();
            while (shownLogs < cms.logs.size()) {
                System.out.println("The CMS received the log " + cms.logs.get(shownLogs++));
            }
            return false;
        });
    }

    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report() {
        if (!screens.isEmpty()) {
            Activity top = screens.get(screens.size() - 1).get();
            String screen = top.getClass().getSimpleName() + " shows " + texts(top.getWindow().getDecorView(), new ArrayList<>());
            if (!screen.equals(shownScreen)) {
                System.out.println(shownScreen = screen);
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        while (shownDialogs < dialogs.size()) {
            System.out.println("Dialog: " + texts(dialogs.get(shownDialogs++).getWindow().getDecorView(), new ArrayList<>()));
        }
        while (shownToasts < ShadowToast.shownToastCount()) {
            shownToasts++;
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
