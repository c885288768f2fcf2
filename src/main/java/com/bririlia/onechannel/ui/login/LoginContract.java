/*
 * Pairs the view's token callback with the presenter's activation request; LoginActivity and
 * LoginPresenter implement them.
 */
package com.bririlia.onechannel.ui.login;

import com.bririlia.onechannel.data.model.ActiveAppModel;

public interface LoginContract {
    interface View {
        void onTokenReponse(String token, String msg);
    }

    interface Presenter {
        void activeTvMax(ActiveAppModel activeAppModel);
    }
}
