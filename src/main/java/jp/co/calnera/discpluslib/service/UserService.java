package jp.co.calnera.discpluslib.service;

import org.json.JSONException;

import java.io.IOException;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;

import okhttp3.Response;

/**
 * The user's session with the service.
 */
public class UserService {

    /**
     * Logs in again with the session kept, on a thread of its own, and keeps the session the
     * service gives; calls back once.
     */
    public void login(final LoginCallbacks callbacks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try (Response response = APIHelper.get(APIConstants.API_LOGIN, null)) {
                    body = response.body() == null ? null : response.body().string();
                    if (response.code() != APIConstants.STATUS_SUCCESS) {
                        callbacks.loginFailed(body, String.valueOf(response.code()));
                        return;
                    }
                    APIHelper.setCookie(response);
                    callbacks.loginCompleted(APILoginEntity.fromJson(body));
                } catch (DPException | IOException | JSONException e) {
                    callbacks.loginFailed(body, e.getMessage());
                }
            }
        }).start();
    }
}
