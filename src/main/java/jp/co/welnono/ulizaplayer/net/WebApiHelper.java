/*
 * Wraps the app's HTTP GET and HEAD calls to its web APIs and uses the WebView cookie store to
 * carry the session. The request methods build a URL from an API base, add a video id and a
 * session id under the parameter name RemoteEnv supplies, then pass it to httpGetUtf8String. That
 * method sends the stored cookies, turns a 401 into HttpUnauthorizedException and any other
 * non-200 code into HttpException, and writes Set-Cookie headers back to the store.
 * getResponseCode recovers a 401 that some connections report as an IOException.
 * getCookiesFromWebkit and restoreSessionIdInCookie read and write the session cookie directly.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WebApiHelper {

	/*
	 * Invoke delete-notification webapi and return result.
	 */
	public static boolean notifyDelete(String videoId, Context context) throws HttpUnauthorizedException {
		// Stays false unless the GET finishes without throwing; the response body itself is
		// ignored.
		boolean result = false;

		if (!TextUtils.isEmpty(videoId)) {
            try {
                Uri.Builder builder = Uri.parse(RemoteEnv.getDeleteApi()).buildUpon();
                builder.appendQueryParameter("videoid", videoId);
                // Unlike the other request methods, the session id here comes from the WebView
                // cookie rather than SessionIdManager; when none is found the parameter is left
                // off.
                String sid = getCookiesFromWebkit(context);
                if (!TextUtils.isEmpty(sid)) {
                    builder.appendQueryParameter(RemoteEnv.getSessionName(), sid);
                }
                String uri = builder.toString();
                httpGetUtf8String(uri);
                result = true;
                Log.d(TAG, "notifyDelete: videoid = " +  videoId);
            }
            catch (HttpUnauthorizedException e) {
            	// Rethrown so callers can react to an expired session; every other failure,
            	// including HTTP errors and I/O errors, is swallowed and reported as false.
            	throw e;
            }
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		return result;

	}

	/*
	 * リモート環境の情報を取得する.
	 *
	 * @return 取得した文字列. 失敗時はnull
	 */
	public static String loadRemoteEnv(String tvremoteApi, Context context) throws HttpUnauthorizedException {

		// ログイン情報をセットして、配信に対する設定情報を取得する
		String remoteEnv = null;
        try {

            Uri.Builder builder = Uri.parse(tvremoteApi).buildUpon();
            // An empty or missing session id only means the query parameter is left off; the
            // request is still sent.
            String sid = SessionIdManager.getSessionId(context);

            if (!TextUtils.isEmpty(sid)) {
                builder.appendQueryParameter(RemoteEnv.getSessionName(), sid);
            }

            String uri = builder.toString();
            remoteEnv = httpGetUtf8String(uri);

        }
        catch (HttpUnauthorizedException e) {
        	throw e;
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

		// Null after any failure other than 401; otherwise the whole body with its line breaks
		// removed.
		return remoteEnv;
	}

	/**
	 * チケットを取得するメソッド
	 *
	 * @param context
	 * @param ticketApi
	 * @param videoId 動画
	 * @return チケット
	 * @throws HttpUnauthorizedException
	 * @throws IOException
	 */
	public static String requestTicket(Context context, String ticketApi, String videoId) throws HttpUnauthorizedException, IOException {
        // Returns null without any request when either input is empty; unlike loadRemoteEnv,
        // non-401 failures propagate to the caller here.
        if (TextUtils.isEmpty(videoId) || TextUtils.isEmpty(ticketApi)) {
            Log.d(TAG, "ticketApi or videoId might be empty");
            return null;
        }
        Uri.Builder builder = Uri.parse(ticketApi).buildUpon();
        builder.appendQueryParameter("videoid", videoId);
        String sessionId = SessionIdManager.getSessionId(context);
        if (!TextUtils.isEmpty(sessionId)) {
            builder.appendQueryParameter(RemoteEnv.getSessionName(), sessionId);
        }
        String uri = builder.toString();
        String ticket = httpGetUtf8String(uri);
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "requestTicket: videoid=" + videoId + ", ticket=" + ticket);
        }
        return ticket;
	}

	//***** ユーティリティメソッド*****//

	/**
	 * Call the HTTP GET method and get the content as the UTF-8 string
	 *
	 * @param url request url
	 *
	 */
	public static String httpGetUtf8String(String url) throws HttpUnauthorizedException, IOException {
		Log.enter(TAG, "httpGetUtf8String", "url=" + url);
		HttpURLConnection con = null;
		String result = null;
		BufferedReader reader = null;
		CookieManager cookieManager = null;
		try {
			con = (HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(_HTTP_REQUEST_TIMEOUT);
			con.setReadTimeout(_HTTP_READ_TIMEOUT);
			con.setUseCaches(false);

			// The same CookieManager is used again after the body is read, to store Set-Cookie
			// values, so cookies flow both ways through the WebView store.
			cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);

			if(cookie !=null){
				con.setRequestProperty("Cookie", cookie);
			}
			if(RemoteEnv.isCustomUserAgentEnabled()){
				con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
			}
			con.connect();

			// Goes through getResponseCode rather than con.getResponseCode so that a 401 reported
			// as an IOException still becomes HttpUnauthorizedException below.
			int statusCode = getResponseCode(con);

			Log.d(TAG, "http statusCode = " + statusCode);

			// Checked before the general non-200 test so that 401 gets its own exception type; any
			// other code, for example 204, becomes HttpException.
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new HttpUnauthorizedException();
			}

			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new HttpException(statusCode);
			}

			reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder buf = new StringBuilder();
			String line;

			// readLine drops line terminators, so a body of "a\nb" is returned as "ab".
			while ((line = reader.readLine()) != null) {
				buf.append(line);
			}

			result = buf.toString();

			// Web APIから返却されたCookieをストアする
			List<String> setCookieList = con.getHeaderFields().get("Set-Cookie");
			if (setCookieList != null) {
				for (String cookieTemp : setCookieList) {
					// Each cookie is stored against con.getURL(), so later getCookie lookups for
					// that URL send it back.
					cookieManager.setCookie(con.getURL().toString(), cookieTemp);

					if (BuildConfig.DEBUG) {
						Log.d(TAG, "setCookie:" + cookieTemp);
					}
				}
			}

		}
		catch (MalformedURLException e) {
			Log.d(TAG, e.getMessage());
			throw e;
		}
		catch (HttpException e) {
			// Rethrown without logging, unlike the IOException branch below.
			throw e;
		}
		catch (IOException e) {
			Log.d(TAG, e.getMessage());
			throw e;
		}
		finally {
			// Closing is best effort: a failure to close is ignored so it cannot replace the
			// result or an earlier exception.
			if (reader != null) {
				try {
					reader.close();
				}
				catch(IOException e) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	/**
	 * Public-field holder for a status code, a typed body and an exception; the constructor stores
	 * all three exactly as given, with no checks.
	 */
	public static class Result<T> {
		public int statusCode;
		public T body;
		public Exception e;

		public Result(int statusCode, T body, Exception e) {
			this.statusCode = statusCode;
			this.body = body;
			this.e = e;
		}
	}

	/**
	 * The getResponseCode() of HttpURLConnection throws IOException, if the http status is 401
	 * on some Android devices. In that case, this method should be used to get the status code from
	 * the exception.
	 *
	 * @param con
	 * @return
	 * @throws IOException
	 */
	public static int getResponseCode(HttpURLConnection con) throws IOException {

		// This initial 200 is never returned: each path below either assigns a code or throws.
		int statusCode = HttpURLConnection.HTTP_OK;

		try {
			statusCode = con.getResponseCode();
		}
		catch (IOException e) {

			// retry
			try {
				// One retry; if it succeeds, its code is used as though the first call had worked.
				statusCode = con.getResponseCode();
			}
			catch (IOException e2) {

				// The text examined comes from the first failure; if it contains the
				// authentication-challenge message, the status is taken as 401.
				String message = e.getMessage();
				Log.d(TAG, "message=" + message);

				if (message != null &&
					message.indexOf("Received authentication challenge is null") != -1) {

					statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
				}
				else {
					// If we couldn't determine the cause of the error, rethrow the exception from the retry.
					throw e2;
				}
			}
		}

		return statusCode;
	}

	/**
	 * Get cookie from webkit
	 * @param context Context
	 * @return String value. null if the value is not found.
	 */
	public static String getCookiesFromWebkit(Context context) {
	    String cookie = null, cookiesFromWebkit = null;
	    // Syncs the cookie store before reading so that recently set cookies are visible.
	    CookieSyncManager.createInstance(context).sync();
	    CookieManager cookieManager = CookieManager.getInstance();
	    // Looked up under session domain plus path, the same key restoreSessionIdInCookie writes
	    // to.
	    cookiesFromWebkit = cookieManager.getCookie(RemoteEnv.getSessionDomain()+RemoteEnv.getSessionPath());
	      /*
	         Only if cookie is not null
	      */
	      if (cookiesFromWebkit!=null && !cookiesFromWebkit.isEmpty()) {
	          // Spaces are stripped first so entries after "; " start with the name: with session
	          // name S, "a=1; S=x" becomes "a=1;S=x", the entry "S=x" matches, and "x" is
	          // returned.
	          cookiesFromWebkit = cookiesFromWebkit.replaceAll(" ", "");
	          /*
	               Splitting the cookieManager.getCookie(String) by ; because multiple
	               cookies are usually separated with ; so you can extract 
	            */

	            if(cookiesFromWebkit.indexOf(";") !=-1){
	                String cookies[] = cookiesFromWebkit.split(";");
	                for (int i = 0; i < cookies.length; i++) {
	                    if (BuildConfig.DEBUG) {
	                        Log.d(TAG, "cookie value: " +cookies[i]);
	                    }
	                    // The first entry named with the session name wins.
	                    if (cookies[i].startsWith(RemoteEnv.getSessionName() + "=")) {
	                        // Removes the "name=" prefix from the matching entry, leaving only the
	                        // value.
	                        cookie = cookies[i].replaceAll(RemoteEnv.getSessionName() + "=", "");
	                        break;
	                    }
	                }
	            } else if (cookiesFromWebkit.startsWith(RemoteEnv.getSessionName() + "=")) {
	                cookie = cookiesFromWebkit.replaceAll(RemoteEnv.getSessionName() + "=", "");
	            }

	      }
	     if (BuildConfig.DEBUG) {
	         Log.d(TAG, "cookie:"+cookie);
	     }

	    return cookie;
	}

	/**
	 * Restore an specific session id in the cookie
	 * @param context Context
	 * @param sessionId sessionId
	 */
	public static void restoreSessionIdInCookie(Context context, String sessionId) {
	    // An empty or null id leaves the cookie store untouched.
	    if (!TextUtils.isEmpty(sessionId)) {
	        CookieSyncManager.createInstance(context).sync();
	        // Expired cookies are purged before writing, and the store is synced again afterwards
	        // so the new value persists.
	        CookieManager.getInstance().removeExpiredCookie();
	        String sessionName = RemoteEnv.getSessionName();
	        String sessionDomain= RemoteEnv.getSessionDomain()+RemoteEnv.getSessionPath();
	        // Written under the same domain-plus-path key that getCookiesFromWebkit reads, so a
	        // later read returns sessionId.
	        CookieManager.getInstance().setCookie(sessionDomain, sessionName + "=" + sessionId);
	        CookieSyncManager.getInstance().sync();
	    }
	}

	/**
	 * Logs each response header name together with getHeaderField's value for it; a null
	 * connection is ignored.
	 */
	public static void dumpHttpResponseHeaders(String tag, HttpURLConnection conn) {
		if (conn != null) {
			for (String headerId : conn.getHeaderFields().keySet()) {
				Log.d(tag, "[DUMP] Response Header: " + headerId + "=" + conn.getHeaderField(headerId));
			}
		}
	}

	/**
	 * Retrieves the content-length using http HeadMethod.
	 * It returns 0 if the operation failed.
	 * @param url
	 * @return content-length
	 */
	public static int getContentLength(String url) {
		Log.enter(TAG, "getContentLength", "url=" + url);

		// 0 also serves as the failure value, so callers cannot tell an empty resource from a
		// failed request.
		int contentLength = 0;

		if (TextUtils.isEmpty(url)) {
			return contentLength;
		}

		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(_HTTP_REQUEST_TIMEOUT);
			con.setReadTimeout(_HTTP_READ_TIMEOUT);
			con.setUseCaches(false);
			// HEAD fetches headers only, so no body is read or closed here.
			con.setRequestMethod("HEAD");

			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);

			if(cookie !=null){
				con.setRequestProperty("Cookie", cookie);
			}
			if(RemoteEnv.isCustomUserAgentEnabled()){
				con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
			}
			con.connect();

			// Any non-200 code, including a 401 recovered by getResponseCode, returns 0 instead of
			// throwing.
			int respCode = getResponseCode(con);
			if (respCode != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "getContentLength: could not access the url");
				return contentLength;
			}

			contentLength = con.getContentLength();
			Log.d(TAG, "getContentLength: contentLength=" + contentLength);

			// HttpURLConnection.getContentLength gives -1 when the length is unknown or exceeds
			// the int range; that case is clamped to 0.
			if (contentLength < 0) {
				contentLength = 0;
			}
		}
		catch(IOException e) {
			// Any IOException, including a malformed URL, is logged and yields 0.
			Log.d(TAG, "getContentLength: exception occur", e);
		}
		finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return contentLength;
	}

    private static final String TAG = WebApiHelper.class.getSimpleName();

	// 各API毎のリクエストタイムアウト[msec]
	private static final int _HTTP_REQUEST_TIMEOUT = 30000;

	// 各API毎のHTTPの受信タイムアウト[msec]
	private static final int _HTTP_READ_TIMEOUT = 30000;
}
