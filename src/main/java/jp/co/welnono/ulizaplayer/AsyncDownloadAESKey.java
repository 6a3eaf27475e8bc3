package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Downloads the AES keys of an HLS playlist with the playlist's cookies, encrypts each with the
 * app's key and IV, and saves it beside the playlist under the MD5 hex of the key URL's last path
 * segment, the name the 360-degree playlist refers to. The listener hears on the main thread,
 * also when there is no key.
 */
public class AsyncDownloadAESKey extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = AsyncDownloadAESKey.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;

    private final List<String> mKeyUrls;
    private final File mDestDir;
    private final byte[] mAesKey;
    private final byte[] mAesIv;
    private final List<HttpCookie> mCookies;
    private final DownloadService.IDownloadListener mListener;
    private final List<String> mSavedPaths = new ArrayList<>();

    AsyncDownloadAESKey(List<String> keyUrls, String destPlaylistPath, byte[] aesKey, byte[] aesIv,
                        List<HttpCookie> cookies, DownloadService.IDownloadListener listener) {
        mKeyUrls = keyUrls;
        mDestDir = new File(destPlaylistPath).getParentFile();
        mAesKey = aesKey;
        mAesIv = aesIv;
        mCookies = cookies;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for (String keyUrl : mKeyUrls) {
            try {
                byte[] encrypted = EncryptionUtil.encryptAES(mAesKey, mAesIv, download(keyUrl));
                if (encrypted == null) {
                    return false;
                }
                File file = new File(mDestDir, hashedName(Uri.parse(keyUrl).getLastPathSegment()));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(encrypted);
                }
                mSavedPaths.add(file.getPath());
            } catch (IOException | NoSuchAlgorithmException e) {
                Log.e(TAG, "Failed to download the key " + keyUrl, e);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            mListener.onDone(result, mSavedPaths);
        }
    }

    private byte[] download(String keyUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(keyUrl).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (mCookies != null && !mCookies.isEmpty()) {
                con.setRequestProperty("Cookie", TextUtils.join("; ", mCookies));
            }
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode() + ": " + keyUrl);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /**
     * The MD5 of name as BigInteger hex, as DownloadService names the keys in the playlist.
     */
    private static String hashedName(String name) throws IOException, NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
        return new BigInteger(1, hash).toString(16);
    }
}
