/*
 * Builds and sends HTTP requests to the API host with OkHttp, attaching the stored session id as a
 * Cookie header. The asynchronous get first runs a login through UserService when the path is one
 * of the five in authApiList and a user is logged in. It then sends the request from the login
 * callback, whether login succeeds or fails; other requests are sent at once. The synchronous get,
 * head and headUrl block and turn I/O errors into DPException codes. The session id lives in the
 * app preferences under PHPSESSID: setCookie stores it, removeCookie deletes it, and every request
 * reads it just before it is built.
 */
package jp.co.calnera.discpluslib.helper.api;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.UserService;

import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers only. Each request builds its own OkHttpClient with the same timeouts: 10 s to
 * connect, 10 s to write and 30 s to read.
 */
public class APIHelper {

    private static final String TAG = "APIHelper";

    // 認証が必要なAPI
    private static final List<String> authApiList = Arrays.asList(
            APIConstants.API_USERPACKAGELIST,
            APIConstants.API_USERPACKAGECOUNT,
            APIConstants.API_USERPACKAGE,
            APIConstants.API_DOWNLOADEND,
            APIConstants.API_DOWNLOAD
    );

    // 認証が必要のないAPI
    private static final List<String> noAuthApiList = Arrays.asList(
            APIConstants.API_ERROR_DEFINE,
            APIConstants.API_INFORMATIONLIST,
            APIConstants.API_NEWPACKAGELIST,
            APIConstants.API_NEWPACKAGECOUNT,
            APIConstants.API_NEWPACKAGE,
            APIConstants.API_LOGIN,
            APIConstants.API_LOGOUT,
            APIConstants.API_DOWNLOADCOUNT,
            APIConstants.API_APPVER,
            APIConstants.API_WEBPAGE,
            APIConstants.API_IMAGE
    );

    /**
     * GETリクエスト
     *
     * @param apiName
     * @param params
     * @param callback
     */
    public static void get(final String apiName, final Map<String, String> params, final Callback callback) {

        // Logs only the path, not the query parameters.
        Log.d(TAG, apiName);

        /** 認証が必要なAPIでログインしているユーザーがいる場合 **/
        if(authApiList.contains(apiName) && CurrentUserHelper.getInstance().isLogin()){

            // ログイン処理
            UserService userService = new UserService();
            // The request is sent only after login calls back. Each callback therefore reads the
            // session id stored at that moment, not the one stored before login began.
            userService.login(new LoginCallbacks() {
                @Override
                public void loginCompleted(APILoginEntity model) {

                    Log.d(TAG, "Login Success");

                    // Both callbacks build and send the same request. The login outcome changes
                    // only the log message, and the caller's callback gets the API response either
                    // way.
                    String url = getHost() + getURLParam(apiName, params);
                    Request.Builder builder = new Request.Builder()
                            .url(url)
                            .get();

                    // Read fresh for each request; the default "" stands for no stored session id,
                    // in which case no Cookie header is added.
                    String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");

                    if (!cookieVal.isEmpty()) {
                        builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
                    }

                    Request request = builder.build();
                    // A new CookieManager that accepts all cookies backs this client's cookie jar
                    // for this one call. Cookies a response sets are therefore not sent on later
                    // requests; the session carries over only through the stored preference.
                    CookieManager cookieManager = new CookieManager();

                    // CookieのPolicyを設定
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                    /** Cookieの取得 **/
                    if(apiName.equals(APIConstants.API_LOGIN)){
                        CookieHandler.setDefault(cookieManager);
                    }

                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .cookieJar(new JavaNetCookieJar(cookieManager))
                            .build();

                    // OkHttp reports to the caller's callback through onResponse or onFailure. A
                    // failed login is not passed to that callback.
                    client.newCall(request).enqueue(callback);

                }

                @Override
                public void loginFailed(String response, String error) {

                    // A failed login does not stop the request; it is still sent with whatever
                    // session id is stored.
                    Log.d(TAG, "Login Failed");

                    String url = getHost() + getURLParam(apiName, params);
                    Request.Builder builder = new Request.Builder()
                            .url(url)
                            .get();

                    String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");

                    if (!cookieVal.isEmpty()) {
                        builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
                    }

                    Request request = builder.build();
                    CookieManager cookieManager = new CookieManager();

                    // CookieのPolicyを設定
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                    /** Cookieの取得 **/
                    if(apiName.equals(APIConstants.API_LOGIN)){
                        CookieHandler.setDefault(cookieManager);
                    }

                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .cookieJar(new JavaNetCookieJar(cookieManager))
                            .build();

                    client.newCall(request).enqueue(callback);

                }
            });


        }else{
            // Paths outside authApiList, and any path while no user is logged in, are sent
            // directly with no login attempt.
            String url = getHost() + getURLParam(apiName, params);
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .get();

            String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");

            if (!cookieVal.isEmpty()) {
                builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
            }

            Request request = builder.build();
            CookieManager cookieManager = new CookieManager();

            // CookieのPolicyを設定
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            /** Cookieの取得 **/
            if(apiName.equals(APIConstants.API_LOGIN)){
                // For the login path only, this manager also becomes the process-wide default
                // CookieHandler. The cookie jar below uses cookieManager directly in either case.
                CookieHandler.setDefault(cookieManager);
            }

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();

            // enqueue returns at once. OkHttp calls the callback on a background thread when the
            // response or a failure arrives.
            client.newCall(request).enqueue(callback);
        }

    }

    /**
     * GETリクエスト(ライブラリ内)
     *
     * @param apiName
     * @param params
     * @return
     */
    public static Response get(String apiName, Map<String, String> params) throws DPException {

        // Blocking variant: execute waits for the response, so this must not run on the Android
        // main thread.
        String url = getHost() + getURLParam(apiName, params);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .get();

        String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");

        if (!cookieVal.isEmpty()) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
        }

        Request request = builder.build();

        // No cookie jar is set, so cookies the response sets are not kept by the client. Only the
        // Cookie header above carries the session, and a caller wanting a new id from the response
        // passes it to setCookie.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The caller owns the returned Response and must close it. Any I/O failure becomes
        // DPException "650".
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "get request error");
            throw new DPException("650");
        }
    }

    /**
     * Headerのレスポンスを取得する(ライブラリ内)
     *
     * @param apiName
     * @return
     * @throws DPException
     */
    public static Response head(String apiName) throws DPException {
        // Sends a HEAD request to the path with no query parameters, so the response has headers
        // but no body. I/O failures become DPException "651".
        String url = getHost() + getURLParam(apiName, null);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .head();

        String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");

        if (!cookieVal.isEmpty()) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
        }

        Request request = builder.build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "head request error");
            throw new DPException("651");
        }
    }

    /**
     * Urlのヘッダ情報を取得する(ライブラリ内)
     * @param url
     * @return
     * @throws DPException
     */
    public static Response headUrl(String url) throws DPException {
        // Takes a complete URL rather than an API path, so getHost is not applied. The stored
        // session id is attached just as for the other requests.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .head();

        String cookieVal = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        if (!cookieVal.isEmpty()) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookieVal);
        }

        Request request = builder.build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The two narrower catches must precede IOException, which both extend. Unknown-host and
        // refused-connection failures map to "652" without logging; any other I/O error maps to
        // "651".
        try {
            return client.newCall(request).execute();
        }
        catch (UnknownHostException e) {
            throw new DPException("652");
        }
        catch (ConnectException e) {
            throw new DPException("652");
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "head request error");
            throw new DPException("651");
        }
    }
    /**
     * レスポンスヘッダからセッションIDを設定する
     *
     * @param response
     */
    public static void setCookie(Response response) {
        // Each Set-Cookie header is split at ";", then each piece at its first "=". For
        // "PHPSESSID=abc; path=/" the pieces are "PHPSESSID=abc" and " path=/". The name is
        // compared exactly, so only a piece with no leading space matches. If several headers
        // carry the id, the last one stored wins.
        List<String> cookieHeaders = response.headers().values("Set-Cookie");
        for (int i = 0; i < cookieHeaders.size(); i++) {
            String[] cookieStrings = cookieHeaders.get(i).split(";", 0);
            for (int j = 0; j < cookieStrings.length; j++) {
                // At most two parts, so an empty value (a cleared session) stays as "".
                String[] nameValue = cookieStrings[j].split("=", 2);
                if (nameValue[0].equals(APIConstants.SESSION_KEY)) {
                    ExtendedApplication.setPreferencesString(nameValue[0], nameValue[1]);
                }
            }
        }
    }

    /**
     * セッションIDを削除する
     *
     */
    public static void removeCookie() {
        // After this, requests carry no Cookie header until setCookie stores a new id.
        ExtendedApplication.removePreference(APIConstants.SESSION_KEY);
    }


    /**
     * クエリパラメータ付きのURLパスを取得する
     *
     * @param apiName
     * @param params
     * @return
     */
    public static String getURLParam(String apiName, Map<String, String> params) {
        // Keys and values are appended as given, with no URL encoding, in the map's iteration
        // order.
        String resultUrl = apiName;
        // パラメータが設定されている場合
        if (params != null && params.size() > 0) {

            // cnt only tells the first pair from the rest: the first gets "?" and each later one
            // "&". For "/api/download" with {id=5, type=a} the result is
            // "/api/download?id=5&type=a".
            int cnt = 0;
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                if (cnt == 0) {
                    resultUrl += "?";

                } else {
                    resultUrl += "&";
                }

                resultUrl += entry.getKey() + "=" + entry.getValue();
                cnt++;
            }

        }

        // A null or empty map returns apiName unchanged.
        return resultUrl;
    }

    /**
     * 画像の取得
     * @param pictNo
     * @return
     */
    public static String getImagePath(int pictNo){
        // Builds an absolute URL: pictNo 12 gives BASE_URL + "/api/image?imgid=12".
        return getHost() + APIConstants.API_IMAGE + "?imgid=" + pictNo;
    }

    /**
     * ホストを取得する
     * @return
     */
    public static String getHost(){
        // BASE_URL is read on each call, so reassigning it affects every request built afterwards.
        return APIConstants.BASE_URL;
    }

}
