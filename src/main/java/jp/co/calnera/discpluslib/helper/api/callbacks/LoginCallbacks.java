package jp.co.calnera.discpluslib.helper.api.callbacks;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;

/**
 * Hears how a login ended; one of the two is called once.
 */
public interface LoginCallbacks {
    void loginCompleted(APILoginEntity model);

    /** response is the answer's body, or null when none came. */
    void loginFailed(String response, String error);
}
