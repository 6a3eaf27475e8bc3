/*
 * Downloads an HLS playlist over HTTP on a background thread, saves it to a local file, and
 * reports the outcome and any cookies to a listener. doInBackground calls downloadInternal, which
 * fetches mSrcUrl, collects Set-Cookie headers into mCookieList, reads the whole body and uses
 * isMediaPlaylist to tell media from master. A media playlist is written to mDestUrl by
 * savePlaylistToLocal. A master playlist instead replaces mSrcUrl with its first variant's URL and
 * asks for one more attempt. Because mSrcUrl and mCookieList carry over between attempts,
 * onPostExecute reports the final, possibly variant, URL and the cookies gathered from every
 * response.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * ULIZA HLS Player
 *
 * HLSプレイリストをダウンロードする
 */
public class AsyncDownloadPlaylist extends AsyncTask<Void, Void, Boolean> {

    private final String             TAG = AsyncDownloadPlaylist.class.getSimpleName();

    /** プレイリストダウンロード後に通知するためのリスナー. */
    private DownloadService.IDownloadListener mDownloadListener;
    /** ダウンロード先のURL. */
    private String   mDestUrl;
    /** ダウンロード元のURL. */
    private String   mSrcUrl;
    /** プレイリストダウンロード成功（コンテント取得まで成功）. */
    private final int DOWNLOAD_STATUS_SUCCESS = 1;
    /** プレイリストのダウンロード失敗. */
    private final int DOWNLOAD_STATUS_FAILED = -1;
    /** プレイリストのダウンロード失敗だが, リトライすれば成功できる可能性. */
    private final int DOWNLOAD_STATUS_RETRY_DOWNLOAD = 2;
    /** クッキーを取得するために使う. */
    private List<HttpCookie> mCookieList = null;
    /** クッキーに該当するヘッダーフィールド. */
    private String COOKIES_HEADER = "Set-Cookie";
    /** Cookieのリスト要素位置. */
    private int DEFAULT_COOKIE_POSITION = 0;
    /** HTTP接続タイムアウトの設定値. */
    private static final int REQUEST_CONNECT_TIMEOUT = 5000;
    /** HTTPコンテントの読み取りタイムアウトの設定値. */
    private static final int REQUEST_READ_TIMEOUT = 5000;

    /**
     * コンストラクタ.
     *
     * @param srcUrl
     * @param destUrl
     * @param downloadListener
     */
    AsyncDownloadPlaylist(String srcUrl, String destUrl, DownloadService.IDownloadListener downloadListener) {
        // mCookieList is created here so each download attempt can append to it, and the listener
        // always gets a non-null list.
        this.mSrcUrl = srcUrl;
        this.mDestUrl = destUrl;
        this.mDownloadListener = downloadListener;
        mCookieList = new ArrayList<>();
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean downloadSuccess = false;

        // A RETRY result means the first response was a master playlist and mSrcUrl now points at
        // its first variant, so the second call fetches that variant. Only one retry is made: if
        // the variant is itself a master playlist, the inner call returns RETRY again, which falls
        // to default and leaves the result false.
        switch (downloadInternal()) {
            case DOWNLOAD_STATUS_SUCCESS:
                Log.d(TAG, "download playlist success");
                downloadSuccess = true;
                break;

            case DOWNLOAD_STATUS_RETRY_DOWNLOAD:
                // マスタープレイリストだった場合, 取得したメディアプレイリストのURLで再度ダウンロードする
                Log.d(TAG, "retry download playlist");
                switch (downloadInternal()) {
                    case DOWNLOAD_STATUS_SUCCESS:
                        downloadSuccess = true;
                        break;
                    default:
                        break;
                }
                break;

            case DOWNLOAD_STATUS_FAILED:
                downloadSuccess = false;
                Log.d(TAG, "download playlist failed");
                break;
            default:
                break;
        }
        return downloadSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSucceeded) {
        super.onPostExecute(null);

        // The cookie list is passed even on failure and holds whatever was collected before the
        // failure, possibly from both attempts.
        if (mDownloadListener != null)
            mDownloadListener.onDone(isSucceeded, mSrcUrl, mCookieList);
    }

    /**
     * プレイリストのダウンロードを行う.
     */
    public int downloadInternal() {
        // Returns one of the three DOWNLOAD_STATUS values. Any exception, such as a failed
        // connection, a cast mismatch or a master playlist with no variants, is caught below and
        // becomes DOWNLOAD_STATUS_FAILED.
        Log.enter(TAG, "downloadInternal", "");
        // ------------------------------
        // URL接続
        // ------------------------------
        InputStream is = null;
        FileOutputStream out = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(mSrcUrl);
            con = (HttpURLConnection) url.openConnection();

            // The User-Agent header is replaced only when the remote environment enables it;
            // otherwise the platform default is sent.
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }

            // Both limits are 5000 ms: one for opening the connection and one for each blocking
            // read.
            con.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);  // 接続タイムアウトの設定
            con.setReadTimeout(REQUEST_READ_TIMEOUT);
            con.connect();

            // ------------------------------
            // ヘッダーからクッキー取得
            // ------------------------------
            Map<String, List<String>> headerFields = con.getHeaderFields();
            // Null when the response has no header under this exact name, in which case no cookies
            // are added.
            List<String> cookiesHeader =  headerFields.get(COOKIES_HEADER);
            is = con.getInputStream();

            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    // HttpCookie.parse can return several cookies for one header value; only the
                    // one at index 0 is kept, so there is one entry per header line.
                    HttpCookie httpCookie = HttpCookie.parse(cookie).get(DEFAULT_COOKIE_POSITION);
                    mCookieList.add(httpCookie);
                    Log.d(TAG, "cookie : " + httpCookie.getName());
                }
            }

            // ------------------------------
            // 全データを取得
            // ------------------------------
            byte[] playlistData = readInputStream(is);

            // readInputStream returns null instead of throwing when the read itself fails.
            if (null == playlistData) {
                return DOWNLOAD_STATUS_FAILED;
            }

            // The body is parsed a second time here to log segment URLs; isMediaPlaylist has
            // already seen an HlsMediaPlaylist, so the cast holds.
            if (isMediaPlaylist(playlistData)) {
                HlsPlaylistParser mediaPlaylistParser = new HlsPlaylistParser();
                HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist)mediaPlaylistParser.parse(Uri.parse(mSrcUrl),
                        new ByteArrayInputStream(playlistData));
                for ( HlsMediaPlaylist.Segment segment : mediaPlaylist.segments ) {
                    Log.d(TAG, "segment url is " + segment.url);
                }

                // ------------------------------
                // ローカルに保存
                // ------------------------------
                if (savePlaylistToLocal(playlistData, mDestUrl)) {
                      Log.d(TAG, "Download done: ");
                      return DOWNLOAD_STATUS_SUCCESS;
                } else {
                      return DOWNLOAD_STATUS_FAILED;
                }
            } else {
                //Get the media playlist by parsing content
                HlsPlaylistParser masterPlaylistParser = new HlsPlaylistParser();
                // If isMediaPlaylist returned false because parsing failed, this parse or cast
                // throws again and the attempt ends FAILED.
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist)masterPlaylistParser.parse(Uri.parse(mSrcUrl),
                        new ByteArrayInputStream(playlistData));
                if (masterPlaylist.variants.get(0).url.isRelative()) {
                    final String mediaPlaylistUrl = masterPlaylist.variants.get(0).url.toString();
                    mSrcUrl = UriUtil.resolveToUri(mSrcUrl, mediaPlaylistUrl).toString();
                } else {
                    mSrcUrl = masterPlaylist.variants.get(0).url.toString();
                }
                Log.d(TAG, "download url :" + mSrcUrl);
                return DOWNLOAD_STATUS_RETRY_DOWNLOAD;
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception :" + e);
            return DOWNLOAD_STATUS_FAILED;
        } finally {
            // Close failures are ignored so they cannot replace the status being returned.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * リクエストURLにより取得したのプレイリストデータがmedia or master 判定を行う.
     * @return  true:media playlist,  false:master playlist
     */
    private boolean isMediaPlaylist(byte[] playlistData) {
        // Returns false both for a master playlist and for a parse IOException, so the caller
        // takes the master branch in either case.
        HlsPlaylistParser playlistParser = new HlsPlaylistParser();
        InputStream tmpInput = null;
        try {
                tmpInput = new ByteArrayInputStream(playlistData);
                HlsPlaylist playlist = playlistParser.parse(Uri.parse(mSrcUrl), tmpInput);
                if (playlist instanceof HlsMediaPlaylist) {
                    return true;
                }
                Log.d(TAG, "The playlist type is master. Retry and download media playlist");
                return false;
        } catch (IOException e) {
            Log.d(TAG, "Exception " +e);
            return false;
        } finally {
                if (tmpInput != null) {
                    try {
                        tmpInput.close();
                    } catch (IOException e) {
                    }
                }
        }
    }

    /** InputStreamをbyte配列に変換. */
    private byte[] readInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; data is copied in chunks of
            // up to 1024 bytes.
            while( 0 <= (len = inputStream.read(buffer)) ){
                bout.write(buffer,0,len);
            }
            return bout.toByteArray();
        } catch (Exception e) {
            Log.d(TAG, "Exception :" + e);
            // Errors during reading give null, but an IOException from the closes in finally still
            // propagates to the caller.
            return null;
        } finally {
            if (bout != null)
                bout.close();
            if (inputStream != null)
                inputStream.close();
        }
    }

    private boolean savePlaylistToLocal(byte[] playlistData, String destUrl) {
        Log.enter(TAG, "savePlaylistToLocal", "");
        boolean bRet = false;
        // Null data returns false without touching the file system.
        if (null != playlistData) {
            File playlistFile = new File(destUrl);
            // A destination that names an existing directory is rejected, since a file stream
            // cannot be opened on it.
            if (playlistFile.isDirectory()) {
                return bRet; // フォルダはNG
            }

            FileOutputStream fos = null;
            try {
                // append is false, so an existing file at destUrl is overwritten instead of
                // extended.
                fos = new FileOutputStream(playlistFile, false);
                fos.write(playlistData, 0, playlistData.length);
                fos.flush();
                Log.d(TAG, "savePlaylistToLocal: save playlist properly");
                bRet = true;
            } catch (IOException e) {
                Log.d(TAG, "savePlaylistToLocal: failed to save playlist", e);
                bRet = false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return bRet;
    }

}
