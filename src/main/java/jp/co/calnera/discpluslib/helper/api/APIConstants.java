/*
 * Holds the constants shared by the API layer: relative endpoint paths, the session cookie name,
 * the two base host URLs and the one selected, and HTTP status codes. Each path starts with a
 * slash and is appended to BASE_URL by APIHelper. A full request URL is therefore BASE_URL, then a
 * path, then any query string. The class has only static members and a private constructor.
 */
package jp.co.calnera.discpluslib.helper.api;

import jp.co.calnera.discpluslib.BuildConfig;

/**
 * APIで使用する定数を管理するクラス
 */
public class APIConstants {
    /**
     * Private, so the class is never instantiated and is used only through its static fields.
     */
    private APIConstants(){

    }
    // 認証APIリスト
    public static final String API_USERPACKAGELIST = "/api/userpackagelist";    // ユーザに購入済みのパッケージリスト
    public static final String API_USERPACKAGECOUNT = "/api/userpackagecount";  // ユーザに購入済みのパッケージ数
    public static final String API_USERPACKAGE = "/api/userpackage";            // ユーザーが所有するパッケージ一覧
    public static final String API_DOWNLOADEND = "/api/downloadend";            // ダウンロード完了
    public static final String API_DOWNLOAD = "/api/download";                  // ダウンロードリクエスト

    // 認証無しAPI
    public static final String API_ERROR_DEFINE = "/api/errordefine";           // エラーコードAPI
    /**
     * A path value need not echo its constant's name: INFORMATIONLIST maps to "/api/getnotice".
     */
    public static final String API_INFORMATIONLIST = "/api/getnotice";          // インフォメーションを取得
    public static final String API_NEWPACKAGELIST = "/api/newpackagelist";      // 新着品リスト
    public static final String API_NEWPACKAGECOUNT = "/api/newpackagecount";    // 新着品数
    public static final String API_NEWPACKAGE = "/api/newpackage";              // 直近の新着品一覧
    /**
     * Login and logout are grouped with the endpoints that need no session.
     */
    public static final String API_LOGIN = "/api/login";                        // ログイン
    public static final String API_LOGOUT = "/api/logout";                      // ログアウト
    public static final String API_DOWNLOADCOUNT = "/api/downloadcount";        // ダウンロード数
    public static final String API_APPVER = "/api/appver";                      // アプリバージョンチェック
    public static final String API_WEBPAGE = "/api/webpage";                    // Webページを取得
    public static final String API_IMAGE = "/api/image";                        // イメージ(アートワーク)を取得

    // Session Key
    public static final String SESSION_KEY = "PHPSESSID";

    // base要素
    public static final String BASE_DEBUG_URL = "https://wwwtest.musicapp.example";
    /**
     * Only one of the two hosts is used, chosen by BuildConfig.DEBUG in the BASE_URL initializer
     * below.
     */
    public static final String BASE_RELEASE_URL = "https://app.musicapp.example";

    /**
     * This is evaluated once at class load and can be reassigned; APIHelper.getHost reads it.
     */
    public static String BASE_URL = BuildConfig.DEBUG ? BASE_DEBUG_URL : BASE_RELEASE_URL;

    // レスポンスコード
    public static final int STATUS_SUCCESS = 200;               // 成功
    /**
     * Only 200 is a full success. 206 answers a request for part of a resource, and 302 is a
     * redirect.
     */
    public static final int STATUS_PARTIAL_CONTENT = 206;       // Partial Content
    public static final int STATUS_MOVED_TEMPORARILY = 302;     // Moved Temporarily
    /**
     * 401 is the standard status for a request refused for want of valid authentication.
     */
    public static final int STATUS_UNAUTHORIZED = 401;          // 認証エラー
    public static final int STATUS_NOTFOUND = 404;              // Not Found
    public static final int STATUS_INTERNAL_SERVER_ERROR = 500; // Internal Server Error
}
