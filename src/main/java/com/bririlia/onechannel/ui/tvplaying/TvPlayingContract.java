package com.bririlia.onechannel.ui.tvplaying;

import com.bririlia.onechannel.data.model.App;
import com.bririlia.onechannel.data.model.Box;
import com.bririlia.onechannel.data.model.LogModel;
import com.bririlia.onechannel.data.model.TvChannel;

import java.util.List;

/**
 * MVP pair for the player screen. Each answer of the CMS reaches the view, with null where the
 * call failed.
 */
public interface TvPlayingContract {
    interface View {
        void onListChanelResponse(List<TvChannel> list);

        void onUpdateApkReponse(App app);

        void onInfoResponse(Box box);
    }

    interface Presenter {
        void getListChannel();

        void writeLog(LogModel model);

        void updateApk();

        void getInfo();
    }
}
