/*
 * Plays one TV channel at a time as an HLS stream in an ExoPlayer view and moves between the
 * channel's streams when playback fails. The constructor or setChanel fixes the channel and
 * starting stream, onCreateView builds the player and data source, and playTV prepares the stream
 * at currentServerPos. onPlayerError advances that position with wrap-around, counting attempts in
 * counRetry against totalServer, and after that many failures releases the player and restarts
 * TvPlayingActivity. playTV uses player and dataSourceFactory, so setChanel works only after
 * onCreateView has run.
 */
package com.bririlia.onechannel.ui.tvplaying;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririlia.onechannel.Constant;
import com.bririlia.onechannel.R;
import com.bririlia.onechannel.common.Common;
import com.bririlia.onechannel.data.model.LogModel;
import com.bririlia.onechannel.data.model.Stream;
import com.bririlia.onechannel.data.model.TvChannel;
import com.bririlia.onechannel.util.Tools;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

public class TvPlayingFragment extends Fragment implements Player.EventListener {
    private PlayerView simpleExoPlayerView;
    TvChannel currentTvChannel;
    DataSource.Factory dataSourceFactory;
    TextView currentChannelNumber, currentChannelName;
    private HlsMediaSource hlsMediaSource;
    private String url;
    private String sub = "";
    TextView txtInputNumber;
    private ProgressBar progressBar;
    Context mContext;
    RelativeLayout noSignal;
    private TextView tvNotifyError;
    CountDownTimer countDownTimer;

    LinearLayout loadingScreen;
    LoadControl loadControl;
    private SimpleExoPlayer player;
    /**
     * Number of streams in the current channel; the upper bound for both currentServerPos and
     * counRetry in onPlayerError.
     */
    int totalServer;
    /**
     * Failed streams tried since the constructor or the last setChanel; nothing else resets it,
     * including the player reaching STATE_READY.
     */
    int counRetry = 0;
    /**
     * Index into currentTvChannel's stream list of the stream being played.
     */
    int currentServerPos;
    /**
     * Zero-based channel position, shown one-based in the channel number label.
     */
    int currentNumber;
    private int countLoad = 100000;
    TVPlayingClickListener listener;
    TvPlayingContract.Presenter presenter;

    /**
     * Requires tvChannel's stream list to be non-null. If no stream has type "sub",
     * currentServerPos keeps its default of 0; with types [a, sub, sub] it ends at 2. Views do not
     * exist yet, so playback starts later in onCreateView.
     */
    public TvPlayingFragment(TvChannel tvChannel, int pos, TVPlayingClickListener listener, TvPlayingContract.Presenter presenter) {
        totalServer = tvChannel.getStreams().size();
        currentTvChannel = tvChannel;
        counRetry = 0;

        // Start on the last stream of type "sub", if any
        for (int i = 0; i < tvChannel.getStreams().size(); i++) {
            if (tvChannel.getStreams().get(i).getType().equals("sub")) {
                currentServerPos = i;
            }
            Log.e("TypeServerPos", tvChannel.getStreams().get(i).getType() + "=" + currentServerPos);
        }
        this.listener = listener;
        this.currentNumber = pos;
        this.presenter = presenter;
    }

    /**
     * Echoes digits typed for channel selection. A two-character entry is shown as is and hidden
     * after 5000 ms; a shorter one gets an underscore placeholder, so "7" appears as "7_". Must be
     * called after onCreateView, since txtInputNumber is bound there.
     */
    public void inputChannel(String number) {
        if (number.length() == 2) {
            txtInputNumber.setVisibility(View.VISIBLE);
            txtInputNumber.setText(number);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtInputNumber.setVisibility(View.GONE);
                }
            }, 5000);
        } else {
            txtInputNumber.setVisibility(View.VISIBLE);
            txtInputNumber.setText(number + "_");
        }

    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setInputNumberVisible(int isVisible) {
        txtInputNumber.setVisibility(isVisible);
    }

    /**
     * Switches to another channel, always starting from its first stream rather than searching for
     * a "sub" stream as the constructor does, and resets the retry count. Nothing plays if the
     * list is null or empty or the first link is null, and totalServer then keeps the previous
     * channel's value.
     */
    public void setChanel(TvChannel tvChannel, int currentNumber) {

        currentTvChannel = tvChannel;
        currentServerPos = 0;
        counRetry = 0;
        this.currentNumber = currentNumber;


        if (currentTvChannel.getStreams() != null && currentTvChannel.getStreams().size() > 0 && currentTvChannel.getStreams().get(currentServerPos).getLink() != null) {
            totalServer = tvChannel.getStreams().size();
            playTV();
        }


    }


    /**
     * Builds the views and a SimpleExoPlayer with builder defaults, then starts the channel if its
     * chosen starting stream has a link.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playing, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        noSignal = view.findViewById(R.id.nosignal);
        loadingScreen = view.findViewById(R.id.loadingScreen);
        // Any tap on the fragment's root view is forwarded to the host listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickTvPlaying();
            }
        });



        Handler mainHandler = new Handler();
        //Average Bitrate (ABR) (Bandwidth meter)
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        //ABR video track selection
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        //TrackSelector
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);


        //LoadControl
        loadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, 16))
                .setBufferDurationsMs(Constant.MIN_BUFFER_DURATION,
                        Constant.MAX_BUFFER_DURATION,
                        Constant.MIN_PLAYBACK_START_BUFFER,
                        Constant.MIN_PLAYBACK_RESUME_BUFFER)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        //Player
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
        player = new SimpleExoPlayer.Builder(getContext()).build();


        simpleExoPlayerView = view.findViewById(R.id.videoView);
        currentChannelNumber = view.findViewById(R.id.txtChannelNumber);
        currentChannelName = view.findViewById(R.id.txtChannelName);
        simpleExoPlayerView.setPlayer(player);

        //Bind to TextView

        txtInputNumber = view.findViewById(R.id.txtInputNumber);
        mContext = getActivity().getApplicationContext();
        tvNotifyError = view.findViewById(R.id.tvNotifyError);


        //Producing Datasource instance through which media segments are loaded.

        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
        // playTV builds each HlsMediaSource from this factory, so it must be set before the first
        // playTV call below.
        dataSourceFactory = new DefaultDataSourceFactory(getActivity(), Util.getUserAgent(getActivity(), "Exo2"), defaultBandwidthMeter);

        //Extractor Factory
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // Registered before the first prepare so errors from the initial stream reach
        // onPlayerError.
        player.addListener(this);
        counRetry = 0;
        if (currentTvChannel.getStreams() != null && currentTvChannel.getStreams().size() > 0 && currentTvChannel.getStreams().get(currentServerPos).getLink() != null) {

            playTV();
        }


        // Playback starts once enough is buffered; onPause and onResume toggle the same flag.
        player.setPlayWhenReady(true);
        return view;
    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Buffering hides the no-signal overlay. On READY the loading screen and overlay are hidden
     * after a 1000 ms delay and the labels updated, so currentNumber 0 shows as "1". A toast still
     * warns when Tools reports no internet.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                noSignal.setVisibility(View.GONE);
                break;

            case Player.STATE_READY:
                if (!Tools.isInternetAvailable()) {
                    Tools.showLongToast(getContext(), getString(R.string.no_internet));
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingScreen.setVisibility(View.GONE);
                        noSignal.setVisibility(View.GONE);
                        currentChannelNumber.setText(String.valueOf(currentNumber + 1));
                        currentChannelName.setText(currentTvChannel.getName());
                        simpleExoPlayerView.showController();

                    }
                }, 1000);
                break;
            case Player.STATE_ENDED:
                break;
            case Player.STATE_IDLE:
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    /**
     * Logs the failing stream's id before moving on, so the log names the stream that died rather
     * than the next one. Any exception thrown while handling the error is caught and printed, so
     * it does not propagate out of the listener.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            if (Tools.isInternetAvailable()) {
                presenter.writeLog(new LogModel(Constant.LOG_CHANNEL_DIE_ONE, Common.getBoxId(), String.valueOf(currentTvChannel.getStreams().get(currentServerPos).getId())));
            } else {
                Tools.showLongToast(getContext(), getString(R.string.no_internet));
            }
            // Try the next stream, wrapping around, until every stream has been retried
            if (counRetry < totalServer) {
                // Each failure moves one stream forward. With three streams starting at 1,
                // failures go to 2, wrap to 0, then 1, and the fourth failure, with counRetry at
                // 3, falls to the give-up branch.
                counRetry++;
                if (currentServerPos + 1 < totalServer) {
                    currentServerPos++;
                    Log.d("binh", "Retry count =  " + counRetry);
                    if (currentTvChannel.getStreams().get(currentServerPos) != null) {
                        playTV();
                    }
                } else {
                    currentServerPos = 0;
                    playTV();
                }
            } else {
                // After totalServer failed attempts the player is stopped and released, a new
                // TvPlayingActivity is started and the current one finishes.
                if (Tools.isInternetAvailable()) {
                    presenter.writeLog(new LogModel(Constant.LOG_CHANNEL_DIE_ALL, Common.getBoxId(), String.valueOf(currentTvChannel.getStreams().get(currentServerPos).getId())));
                }
                player.stop();
                player.release();
                startActivity(new Intent(getContext(), TvPlayingActivity.class));
                getActivity().finish();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Pauses without releasing the player, so onResume continues with the same prepared source.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null)
            player.setPlayWhenReady(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null)
            player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released here and the reload timer cancelled, so playTV must not be
        // called after this point.
        if (countDownTimer != null) countDownTimer.cancel();
        player.release();
    }

    /**
     * Prepares the stream at currentServerPos, replacing whatever the player had. The previous
     * timer is cancelled first so only one reload timer is pending; the new one calls playTV again
     * after 7,400,000 ms, about 123 minutes, using whatever currentServerPos holds then, and its
     * 60,000 ms ticks do nothing. Callers must ensure the list holds currentServerPos and the link
     * is non-null.
     */
    public void playTV() {


        if (countDownTimer != null) countDownTimer.cancel();

        // Reload the current stream periodically
        countDownTimer = new CountDownTimer(7400000, 60000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.e("countDownTimer start ", new Gson().toJson(currentTvChannel));
                playTV();
            }
        };
        // Records the type of the stream being played.
        sub = currentTvChannel.getStreams().get(currentServerPos).getType();
        countDownTimer.start();
        hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)

                .createMediaSource(Uri.parse(currentTvChannel.getStreams().get(currentServerPos).getLink()));
        player.prepare(hlsMediaSource);
    }


    /**
     * Implemented by the host to react when the playing area is tapped.
     */
    interface TVPlayingClickListener {

        void onClickTvPlaying();
    }
}
