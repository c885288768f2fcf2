/*
 * Robolectric tests of LoginActivity, run against the shared CmsStub served by a MockWebServer.
 * They cover the form on a first launch, the code sent with the MAC and Android ID, the messages
 * and player intents for refused or failed codes, and launches with a saved token or code. They
 * also cover the wait for the network, the no-internet dialog and the base dialogs. The stub and
 * the preferences carry over between tests, so tests restore the dispatcher in finally and count
 * activations from a size read at their start.
 */
package com.bririlia.onechannel.ui.login;

import static com.bririlia.onechannel.AppTestSupport.cms;
import static com.bririlia.onechannel.AppTestSupport.cmsAnswersEveryCallWith;
import static com.bririlia.onechannel.AppTestSupport.dialogMessages;
import static com.bririlia.onechannel.AppTestSupport.launch;
import static com.bririlia.onechannel.AppTestSupport.message;
import static com.bririlia.onechannel.AppTestSupport.nextStarted;
import static com.bririlia.onechannel.AppTestSupport.savePref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.ui.tvplaying.TvPlayingActivity;
import com.bririlia.onechannel.util.Tools;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cms.CmsStub;
import host.StartApp;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Shared by every test, so its activations list only grows. Each test reads entries from a
     * size it recorded itself or from the end.
     */
    CmsStub cms;
    /**
     * The expected MAC, read the same way as the text the form's MAC field is compared with.
     */
    String mac;

    @Before
    public void setUp() throws Exception {
        cms = cms();
        mac = Tools.getMacAddress();
    }

    /**
     * Clears the preferences first so that no saved token or code skips the form. It then types
     * the code and presses activate, as a user would on a new box.
     */
    private LoginActivity activate(String code) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity login = (LoginActivity) launch().get();
        ((TextView) login.findViewById(R.id.edtActiveCode)).setText(code);
        login.findViewById(R.id.btnActiveApp).performClick();
        return login;
    }

    /**
     * Runs the tasks already queued on the main looper, such as a DialogFragment creating its
     * dialog or a dismiss taking effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats a string resource as the app does. The refusal texts take the MAC as their argument.
     */
    private String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * The messages are collected again on each poll, and on failure the assertion lists every
     * message shown so far.
     */
    private void waitForDialog(String message) throws Exception {
        assertTrue(dialogMessages().toString(), StartApp.runLooper(15000, () -> dialogMessages().contains(message)));
    }

    @Test
    public void launcherShowsTheFormWithTheMacWhenNothingIsSaved() throws Exception {
        LoginActivity login = (LoginActivity) launch().get();

        assertEquals(mac, ((TextView) login.findViewById(R.id.edtMacAddress)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        // Gives the app half a second to act. With nothing saved it still has to start no
        // activity.
        StartApp.runLooper(500, () -> false);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anActiveCodeSavesTheTokenAndOpensThePlayer() throws Exception {
        // Fixes the Android ID so that the device_id of the request can be checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        activate("ACTIVE1");

        Intent player = nextStarted();
        assertEquals(TvPlayingActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("", player.getStringExtra("msg"));
        // The last activation is the one this test sent, because the list is shared.
        JsonObject sent = cms.activations.get(cms.activations.size() - 1);
        assertEquals(mac, sent.get("mac").getAsString());
        assertEquals("ACTIVE1", sent.get("code").getAsString());
        assertEquals("device-7", sent.get("device_id").getAsString());
        String token = RuntimeEnvironment.getApplication().getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE).getString(Constant.TOKEN, null);
        // The saved token has to be one that the stub's tokens map ties to box 1, and the same
        // token has to reach the shared headers for later calls.
        assertEquals("1", cms.data.getAsJsonObject("tokens").get(token).getAsString());
        assertEquals(token, Common.getHeaders().get("token"));
    }

    @Test
    public void refusedCodesShowTheirTextWithTheMac() throws Exception {
        // A cancelled code keeps the user on this screen with a dialog that has no close button
        // and starts nothing.
        activate("CANCEL3");
        waitForDialog(text(R.string.notify_acc_cancel, mac));
        AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An unknown code also stays on this screen and shows the code-error text.
        activate("NO-SUCH-CODE");
        waitForDialog(text(R.string.notify_code_error, mac));

        // Ended and paused codes still open the player. The refusal text travels in the msg extra,
        // which TvPlayingActivity shows when it is created.
        activate("ENDED4");
        assertEquals(text(R.string.notify_no_active, mac), nextStarted().getStringExtra("msg"));

        activate("PAUSED2");
        assertEquals(text(R.string.notify_acc_pause, mac), nextStarted().getStringExtra("msg"));

        // With every call answered 403, the screen gives the ended text and opens the player.
        cmsAnswersEveryCallWith(new MockResponse().setResponseCode(403));
        try {
            activate("ENDED4");
            assertEquals(text(R.string.notify_no_active, mac), nextStarted().getStringExtra("msg"));
        } finally {
            // Restores the stub's own dispatcher even when the assertion fails, so later tests get
            // its usual answers.
            cms.server.setDispatcher(cms);
        }
    }

    @Test
    public void anUnreachableServerOpensThePlayerWithTheLoadError() throws Exception {
        // DISCONNECT_AT_START drops each connection before any response, so the call fails at the
        // network level.
        cmsAnswersEveryCallWith(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            activate("ACTIVE1");
            Intent player = nextStarted();
            assertEquals(TvPlayingActivity.class.getName(), player.getComponent().getClassName());
            // A failed call still opens the player, with the channel-load error and the MAC as its
            // message.
            assertEquals(text(R.string.error_source_load_channel, mac), player.getStringExtra("msg"));
        } finally {
            cms.server.setDispatcher(cms);
        }
    }

    @Test
    public void launchResendsASavedCodeOrPlaysWithASavedToken() throws Exception {
        // A saved token skips activation: the player starts at once, this screen finishes, and the
        // token reaches the shared headers.
        savePref(Constant.TOKEN, "token-box-1");
        LoginActivity login = (LoginActivity) launch().get();
        assertEquals(TvPlayingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("token-box-1", Common.getHeaders().get("token"));

        // Counting from here picks out the activation sent by the second launch.
        int sent = cms.activations.size();
        // The token saved above is still there, so a saved code wins over a saved token: the code
        // is filled in and sent again.
        savePref(Constant.KEY_ACTIVATE_APP, "ACTIVE1");
        login = (LoginActivity) launch().get();
        assertEquals("ACTIVE1", ((TextView) login.findViewById(R.id.edtActiveCode)).getText().toString());
        assertEquals("", nextStarted().getStringExtra("msg"));
        assertEquals("ACTIVE1", cms.activations.get(sent).get("code").getAsString());
    }

    @Test
    public void aSavedCodeWaitsForTheNetworkThenIsSentAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline at launch, the saved code is not sent, and a toast says so.
        shadowOf(cm).setActiveNetworkInfo(null);
        savePref(Constant.KEY_ACTIVATE_APP, "ACTIVE1");
        int sent = cms.activations.size();
        LoginActivity login = (LoginActivity) launch().get();
        assertEquals(text(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        // Going back online and broadcasting the change reaches the screen's network listener,
        // which restarts LoginActivity instead of sending the code itself.
        shadowOf(cm).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent restart = nextStarted();
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // Nothing was sent during the restart. The count grows only once the restarted screen
        // runs.
        assertEquals(sent, cms.activations.size());

        // Robolectric records started activities without creating them, so the restart intent is
        // built and set up here.
        Robolectric.buildActivity(LoginActivity.class, restart).setup();
        assertEquals(TvPlayingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(sent + 1, cms.activations.size());
    }

    @Test
    public void theNoInternetDialogOpensSettingsOrTriesAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        LoginActivity login = (LoginActivity) launch().get();
        ((TextView) login.findViewById(R.id.edtActiveCode)).setText("ACTIVE1");

        // Called with an empty text, so the dialog falls back to the no-internet string.
        login.showDialogNoInterNet("");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.no_internet), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // Try again while offline dismisses this dialog and shows a new one rather than the same
        // instance.
        shadowOf(cm).setActiveNetworkInfo(null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals(text(R.string.no_internet), message(again));

        int sent = cms.activations.size();
        // Try again while online sends the typed code once more and opens the player.
        shadowOf(cm).setActiveNetworkInfo(online);
        ((AlertDialog) again).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(TvPlayingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("ACTIVE1", cms.activations.get(sent).get("code").getAsString());
    }

    @Test
    public void baseDialogsShowAndDismiss() throws Exception {
        LoginActivity login = (LoginActivity) launch().get();

        // The one-argument showDialog from LeanBackBaseActivity has a positive button that
        // dismisses the dialog.
        login.showDialog("Hello");
        AlertDialog ok = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", message(ok));
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ok.isShowing());

        // Number 1 adds the close button as the negative button. idle lets the DialogFragment
        // create its dialog before it is read.
        login.showDialog("With close", 1);
        idle();
        AlertDialog closable = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("With close", message(closable));
        assertEquals(text(R.string.button_close), closable.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        closable.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(closable.isShowing());

        // Any other number leaves DialogBuilder without a callback, so no negative button is
        // shown.
        login.showDialog("No close", 2);
        idle();
        AlertDialog fixed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No close", message(fixed));
        assertFalse(fixed.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // The loading screen and the progress dialog are two distinct dialogs, and each false call
        // hides only its own.
        login.showLoadingScreen(true);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        login.showLoadingScreen(false);
        assertFalse(spinner.isShowing());

        login.setProgressDialog(true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != spinner && progress.isShowing());
        login.setProgressDialog(false);
        assertFalse(progress.isShowing());
    }
}
