package com.bririlia.onechannel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import cms.CmsStub;
import host.StartApp;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What the tests share: the CMS stand-in, the app's launch as the launcher does it, the activities
 * that the app starts, and the messages of the dialogs that it shows.
 */
public class AppTestSupport {

    public static CmsStub cms() throws Exception {
        return CmsStub.shared();
    }

    /** Until the test gives the stand-in its own dispatcher back, every call gets this answer. */
    public static void cmsAnswersEveryCallWith(MockResponse response) throws Exception {
        cms().server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return response;
            }
        });
    }

    public static void savePref(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Waits until the app starts an activity, and takes its intent. */
    public static Intent nextStarted() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue("no activity was started", StartApp.runLooper(15000, () -> app.peekNextStartedActivity() != null));
        return app.getNextStartedActivity();
    }

    public static List<String> dialogMessages() {
        return ShadowDialog.getShownDialogs().stream().map(AppTestSupport::message).collect(Collectors.toList());
    }

    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
