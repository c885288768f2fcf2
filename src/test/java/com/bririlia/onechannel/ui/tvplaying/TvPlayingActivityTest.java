/*
 * Robolectric tests of TvPlayingActivity against the shared CmsStub. A launch with a saved token
 * goes through LoginActivity, and the player is then created from the intent it started. The tests
 * cover the stream fallback and its logs, refused tokens and server errors, the update check,
 * digit-key channel switching, and pause, resume and the timed reload. Tests that change the
 * stub's data or dispatcher restore them in finally, since the stub carries over to later tests.
 */
package com.bririlia.onechannel.ui.tvplaying;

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
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.util.Tools;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import cms.CmsStub;
import host.StartApp;
import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class TvPlayingActivityTest {
    CmsStub cms;

    @Before
    public void setUp() throws Exception {
        cms = cms();
    }

    /** Launches the app with a saved token, as a box that was activated before, and opens the player it asks for. */
    private ActivityController<TvPlayingActivity> player(String token) throws Exception {
        savePref(Constant.TOKEN, token);
        launch();
        // The intent is only recorded, so the player is built from it here. setup runs onCreate,
        // which makes the info, channel and update calls.
        return Robolectric.buildActivity(TvPlayingActivity.class, nextStarted()).setup();
    }

    /**
     * A missing view reads as empty, so polls can run before the fragment has inflated its layout.
     */
    private static String text(TvPlayingActivity player, int id) {
        TextView view = player.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private ActivityController<TvPlayingActivity> playing() throws Exception {
        ActivityController<TvPlayingActivity> player = player("token-box-1");
        // The channel number shows 1 once the fragment plays the first channel, which is the sign
        // that playback started.
        assertTrue(StartApp.runLooper(20000, () -> text(player.get(), R.id.txtChannelNumber).equals("1")));
        return player;
    }

    /** Waits for the CMS to receive the given log after the first since logs. */
    private boolean logged(int since, String log) throws Exception {
        // Parsed to a JsonObject so that key order and quoting don't matter. Gson's lenient
        // parsing accepts the unquoted keys.
        JsonObject expected = new Gson().fromJson(log, JsonObject.class);
        // Only logs after since are searched, so logs left by earlier tests cannot pass the check.
        return StartApp.runLooper(5000, () -> cms.logs.subList(since, cms.logs.size()).contains(expected));
    }

    @Test
    public void playsTheChannelAfterTheDeadSubStream() throws Exception {
        int before = cms.logs.size();
        TvPlayingActivity player = playing().get();

        assertEquals("One Channel", text(player, R.id.txtChannelName));
        assertEquals("1", Common.getBoxId());
        // After the dead sub stream the channel still plays, and a CHANNEL_DIE_ONE log names box 1
        // and stream 102.
        assertTrue(logged(before, "{code: CHANNEL_DIE_ONE, box_id: '1', stream_id: '102'}"));
    }

    @Test
    public void whenEveryStreamFailsItLogsAndStartsThePlayerAgain() throws Exception {
        // Pointing the first stream at a missing playlist leaves no stream that can play. finally
        // restores the link for later tests.
        JsonObject main = cms.data.getAsJsonObject("channel").getAsJsonArray("streams").get(0).getAsJsonObject();
        main.addProperty("link", "/hls/missing.m3u8");
        int before = cms.logs.size();
        try {
            TvPlayingActivity player = player("token-box-1").get();
            Intent again = nextStarted();
            // Intents without a component, such as the update's ACTION_VIEW, are skipped until the
            // player's restart turns up.
            while (again.getComponent() == null) {
                again = nextStarted();
            }
            assertEquals(TvPlayingActivity.class.getName(), again.getComponent().getClassName());
            // When every stream fails, this player finishes, a new one starts, and CHANNEL_DIE_ALL
            // is logged.
            assertTrue(player.isFinishing());
            assertTrue(logged(before, "{code: CHANNEL_DIE_ALL, box_id: '1', stream_id: '102'}"));
        } finally {
            main.addProperty("link", "/hls/main.m3u8");
        }
    }

    @Test
    public void aRefusedTokenShowsTheMessageThenTheDialogOfItsState() throws Exception {
        String mac = Tools.getMacAddress();
        // Each case holds a token, a text expected in one dialog, and the state text expected in
        // another. An unknown token gets the cancelled text.
        String[][] cases = {
                {"token-box-2", "This box is paused", RuntimeEnvironment.getApplication().getString(R.string.notify_acc_pause, mac)},
                {"token-box-3", "This box is cancelled", RuntimeEnvironment.getApplication().getString(R.string.notify_acc_cancel, mac)},
                {"token-box-4", "This box is ended", RuntimeEnvironment.getApplication().getString(R.string.notify_no_active, mac)},
                {"unknown-token", "This token is unknown", RuntimeEnvironment.getApplication().getString(R.string.notify_acc_cancel, mac)},
        };
        for (String[] refused : cases) {
            player(refused[0]);
            assertTrue(refused[0] + dialogMessages(), StartApp.runLooper(15000,
                    () -> dialogMessages().contains(refused[1]) && dialogMessages().contains(refused[2])));
        }

        // A 500 without a body gives the generic Server Error text, joined directly to MAC: and
        // the MAC.
        cmsAnswersEveryCallWith(new MockResponse().setResponseCode(500));
        try {
            player("token-box-1");
            assertTrue(StartApp.runLooper(15000, () -> dialogMessages().contains("Server Error" + "MAC:" + mac)));
        } finally {
            cms.server.setDispatcher(cms);
        }

        String noInternet = "The CMS is down" + "MAC:" + mac;
        // With a body, the text under erros.message replaces the generic one.
        cmsAnswersEveryCallWith(new MockResponse().setResponseCode(500).setBody("{erros: {message: 'The CMS is down'}}"));
        try {
            player("token-box-1");
            assertTrue(StartApp.runLooper(15000, () -> dialogMessages().contains(noInternet)));
        } finally {
            cms.server.setDispatcher(cms);
        }
        // That dialog's negative button is Try again, which starts the player again while the
        // network is up.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(shown -> message(shown).equals(noInternet)).findFirst().get();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(TvPlayingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNewerAppIsHandedToTheSystemAndNoOtherIs() throws Exception {
        TvPlayingActivity player = player("token-box-1").get();
        // The stub's app has version 2 at /apk/onechannel-2.apk, which is above the installed
        // version, so the link goes to the system as ACTION_VIEW.
        Intent update = nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(cms.server.url("/apk/onechannel-2.apk").toString(), update.getDataString());

        // The stub's app entry is kept here and restored with version 2 in finally, so later tests
        // see the newer app again.
        JsonElement newest = cms.data.get("app");
        try {
            // Neither an app with version 1 nor a null app may start an activity within the two
            // seconds waited below.
            cms.data.getAsJsonObject("app").addProperty("version_code", 1);
            player.presenter.updateApk();
            cms.data.add("app", JsonNull.INSTANCE);
            player.presenter.updateApk();
            StartApp.runLooper(2000, () -> false);
            assertNull(shadowOf(player).getNextStartedActivity());
        } finally {
            newest.getAsJsonObject().addProperty("version_code", 2);
            cms.data.add("app", newest);
        }
    }

    @Test
    public void digitKeysSwitchToAnExistingChannelOnly() throws Exception {
        TvPlayingActivity player = playing().get();
        View input = player.findViewById(R.id.txtInputNumber);
        int requests = cms.server.getRequestCount();

        // The first digit shows as 4_ while the second is awaited. 42 is outside the channel list,
        // so the input is hidden and nothing plays.
        player.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        assertEquals("4_", text(player, R.id.txtInputNumber));
        player.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals(View.GONE, input.getVisibility());

        // 01 parses to 1, the first channel, so it is played again. The stub gets a request, and
        // the number stays visible until it is hidden within five seconds.
        player.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        player.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        assertEquals("01", text(player, R.id.txtInputNumber));
        assertEquals(View.VISIBLE, input.getVisibility());
        assertTrue(StartApp.runLooper(5000, () -> cms.server.getRequestCount() > requests));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, input.getVisibility());

        int reloaded = cms.server.getRequestCount();
        // A single digit waits for a second one, and a click on the fragment's view plays it at
        // once.
        player.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        player.getSupportFragmentManager().findFragmentById(R.id.container).getView().performClick();
        assertEquals(View.GONE, input.getVisibility());
        assertTrue(StartApp.runLooper(5000, () -> cms.server.getRequestCount() > reloaded));
    }

    @Test
    public void pauseStopsResumeRestartsAndTheStreamReloadsAfter123Minutes() throws Exception {
        ActivityController<TvPlayingActivity> controller = playing();
        PlayerView video = controller.get().findViewById(R.id.videoView);

        // Pause clears playWhenReady on the player and resume sets it again.
        controller.pause();
        assertFalse(video.getPlayer().getPlayWhenReady());
        controller.resume();
        assertTrue(video.getPlayer().getPlayWhenReady());

        StartApp.runLooper(3000, () -> false);
        int requests = cms.server.getRequestCount();
        // After 123 minutes of looper time no reload has happened yet. Twenty more seconds bring
        // the timed reload, seen as a new request to the stub.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(123));
        StartApp.runLooper(1000, () -> false);
        assertEquals(requests, cms.server.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(StartApp.runLooper(5000, () -> cms.server.getRequestCount() > requests));

        // Reloads are counted by the countDownTimer log tag. After destroy, 124 more minutes must
        // add none, so the timer stops with the screen.
        int reloads = ShadowLog.getLogsForTag("countDownTimer start ").size();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(124));
        assertEquals(reloads, ShadowLog.getLogsForTag("countDownTimer start ").size());
    }
}
