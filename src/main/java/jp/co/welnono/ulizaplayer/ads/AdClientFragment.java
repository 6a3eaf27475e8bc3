package jp.co.welnono.ulizaplayer.ads;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * The headless fragment that keeps the ad parameters of the launch URI ("_param"): ad_url, the
 * VAST URL of the ads before the content, ad_postroll_url, the one after it, and ad_error_url,
 * where ads that can't be shown are reported with the macros [ERRORCODE] and [ASSETURI].
 */
public class AdClientFragment extends Fragment implements AdClientInterface, AdErrorHandler {

    private static final String TAG = AdClientFragment.class.getSimpleName();

    public static final String KEY_PARAM = "_param";
    public static final String PARAM_PRE_ROLL_URL = "ad_url";
    public static final String PARAM_POST_ROLL_URL = "ad_postroll_url";
    public static final String PARAM_ERROR_URL = "ad_error_url";

    public AdClientFragment() {
    }

    private String getParam(String name) {
        Bundle params = getArguments() == null ? null : (Bundle) getArguments().getParcelable(KEY_PARAM);
        return params == null ? null : params.getString(name);
    }

    @Override
    public String getPreRollUrl() {
        return getParam(PARAM_PRE_ROLL_URL);
    }

    @Override
    public String getPostRollUrl() {
        return getParam(PARAM_POST_ROLL_URL);
    }

    @Override
    public void sendError(String url, int errorCode) {
        String errorUrl = getParam(PARAM_ERROR_URL);
        if (TextUtils.isEmpty(errorUrl)) {
            return;
        }
        final String request = errorUrl.replace("[ERRORCODE]", String.valueOf(errorCode))
                .replace("[ASSETURI]", Uri.encode(url == null ? "" : url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(request).openConnection();
                    con.getResponseCode();
                    con.disconnect();
                } catch (Exception e) {
                    Log.d(TAG, "sendError failed: " + request, e);
                }
            }
        }).start();
    }
}
