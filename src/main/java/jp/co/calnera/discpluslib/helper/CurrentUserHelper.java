package jp.co.calnera.discpluslib.helper;

import jp.co.calnera.discpluslib.helper.api.APIConstants;

/**
 * The user of the app: logged in while a session of the service is kept.
 */
public class CurrentUserHelper {

    private static final CurrentUserHelper sInstance = new CurrentUserHelper();

    private CurrentUserHelper() {
    }

    public static CurrentUserHelper getInstance() {
        return sInstance;
    }

    public boolean isLogin() {
        return !ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "").isEmpty();
    }
}
