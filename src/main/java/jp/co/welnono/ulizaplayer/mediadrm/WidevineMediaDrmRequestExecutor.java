/*
 * Performs the network side of Widevine DRM: it posts provisioning requests and license key
 * requests over HTTP and returns the response bytes through the LicenseRequestExecutor interface.
 * For a key request it may first fetch a ticket from a ticket API. It then builds the license URL
 * from Params, adding the ticket, the video id and a Base64 PSSH box as query parameters, and
 * posts the key request bytes. The reply is split into a 4-byte status, which must equal 1, and
 * the license data after it, which is returned. Both request kinds go through doPost. Params is
 * shared state: a fetched ticket is written back into it and reused by later requests.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WidevineMediaDrmRequestExecutor implements DashDrmLicenseLoader.LicenseRequestExecutor {

    private static final String TAG = WidevineMediaDrmRequestExecutor.class.getSimpleName();
    /**
     * Query parameter names added to the license server URL.
     */
    private static final String QUERY_NAME_STREAMID = "streamid";
    private static final String QUERY_NAME_PSSH = "pssh";
    private static final String QUERY_NAME_OTT = "optdata";

    /**
     * Connect and read timeouts of 30 seconds each, applied to every doPost.
     */
    private static final int SOCKET_TIMEOUT_MSEC = 30 * 1000;
    private static final int READ_TIMEOUT_MSEC = 30 * 1000;

    private final Context context;
    /**
     * Kept by reference, so the ticket stored by acquireTicket is also visible in the caller's
     * Params object.
     */
    private final Params params;

    public WidevineMediaDrmRequestExecutor(Context context, Params params) {
        this.context = context;
        this.params = params;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmRequestFailedException {
        Log.enter(TAG, "executeProvisionRequest", "");

        // A missing request or default URL returns null instead of throwing.
        if (request == null || TextUtils.isEmpty(request.getDefaultUrl())) {
            Log.d(TAG, "executeProvisionRequest: request is empty, or defaultUrl is empty");
            return null;
        }

        // The request data is appended as text after "&signedRequest=", so the default URL must
        // already carry a query string. Example: a default URL ending in "?x=1" becomes
        // "?x=1&signedRequest=" followed by the data.
        String nextUrl = request.getDefaultUrl();
        if (request.getData() != null && request.getData().length > 0) {
            nextUrl += "&signedRequest=" + new String(request.getData());
        }
        Log.d(TAG, "executeProvisionRequest: URL=" + nextUrl);

        // Provisioning posts no body and no extra headers, so doPost leaves output disabled.
        return doPost(nextUrl, null, null);
    }

    @Override
    public byte[] executeKeyRequest(final UUID uuid, final ExoMediaDrm.KeyRequest request, byte[] psshData) throws MediaDrmRequestFailedException {
        Log.enter(TAG, "executeKeyRequest", "params=" + params);

        // Missing params or a missing license URL throws here, unlike the provisioning path, which
        // returns null.
        if (params == null || TextUtils.isEmpty(params.licenseServerUrl)) {
            throw new MediaDrmRequestFailedException("Invalid params, abandon executeKeyRequest");
        }

        // TicketAPI ticket 取得
        if (TextUtils.isEmpty(params.ticket) && params.needTicketAcquisition) {
            try {
                acquireTicket();
            } catch (IOException e) {
                throw new TicketAcquisitionFailedException(e.getMessage(), e);
            }
        }

        final Uri.Builder builder = Uri.parse(params.licenseServerUrl).buildUpon();

        // The DRM-generated request body is posted unchanged; only the URL carries the extra
        // parameters.
        final byte[] postData = request.getData();

        Log.d(TAG, "KeyRequest data: " + postData.length);

        // LICENSE SERVERのクエリ文字列に ticketをセット
        if (!TextUtils.isEmpty(params.ticket)) {
            Log.d(TAG, "Set ticket in query");
            builder.appendQueryParameter(QUERY_NAME_OTT, params.ticket);
        }

        if (!TextUtils.isEmpty(params.videoId)) {
            Log.d(TAG, "Set videoid as streamid in query: " + params.videoId);
            builder.appendQueryParameter(QUERY_NAME_STREAMID, params.videoId);
        }

        //（重要）Mpdにpsshを指定しpsshを取得できるがMediaDrmRequestのDataではなくmpdから取得した方の値が使用される
        if (psshData != null && psshData.length > 0) {
            byte[] psshBox = psshData;
            // parseUuid returns null when the bytes are not a PSSH box. In that case they are
            // treated as raw init data and wrapped in a box for this uuid.
            if (PsshAtomUtil.parseUuid(psshData) == null) {
                // LICENSE SERVERに渡すpsshBoxはPsshAtomの型にする必要がある
                psshBox = PsshAtomUtil.buildPsshAtom(uuid, psshData);
            }
            // NO_WRAP keeps the Base64 text on one line; appendQueryParameter then percent-encodes
            // characters such as + and /.
            String psshQuerySafeString = Base64.encodeToString(psshBox, Base64.NO_WRAP);
            Log.d(TAG, "Set pssh in query: " + psshQuerySafeString);
            builder.appendQueryParameter(QUERY_NAME_PSSH, psshQuerySafeString);
        }

        Log.d(TAG, "LicenseRequest URL: " + builder);

        final HashMap<String, String> requestProperties = new HashMap<>();
        requestProperties.put("Content-Type", "text/plain;charset=UTF-8");
        // The custom User-Agent header is sent only when the remote environment enables it;
        // otherwise the connection's default is used.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            requestProperties.put("User-Agent", Util.makeUserAgent(null));
        }

        byte[] licenseResponseData = doPost(builder.build().toString(), requestProperties, postData);
        if (licenseResponseData == null || licenseResponseData.length == 0) {
            Log.d(TAG, "LicenseRequest was successful, but no data was obtained");
            throw new MediaDrmRequestFailedException("No license response was obtained from Server");
        }

        // At least 4 bytes are needed for the status word read next.
        if (licenseResponseData.length < 4) {
            Log.d(TAG, "LicenseRequest was successful, but data was unexpected length: len=" + licenseResponseData.length);
            throw new MediaDrmRequestFailedException("License response is in illegal format");
        }

        // 先頭4バイトがライセンスステータス、残りがライセンスデータ
        final ByteBuffer responseBuffer = ByteBuffer.wrap(licenseResponseData);
        // getInt reads the first 4 bytes in big-endian order, the ByteBuffer default. Example:
        // bytes 00 00 00 01 give status 1 and pass, while 00 00 00 02 give 2 and throw.
        long licenseStatus = responseBuffer.getInt();
        if (licenseStatus != 1L) {
            Log.d(TAG, "LicenseRequest was successful, but license status was not OK: licenseStatus=" + licenseStatus);
            throw new MediaDrmRequestFailedException("License request was failed: licenseStatus=" + licenseStatus);
        }

        // A reply of exactly 4 bytes carries a status but no license, and is rejected.
        if (responseBuffer.remaining() == 0) {
            Log.d(TAG, "LicenseRequest was successful, but no License data was obtained");
            throw new MediaDrmRequestFailedException("No license data was obtained");
        }

        // Copies everything after the status word; the status itself is not returned.
        byte[] licenseData = new byte[responseBuffer.remaining()];
        responseBuffer.get(licenseData);

        return licenseData;
    }

    /**
     * Sends a POST with optional headers and body and returns the whole response body. Any non-200
     * status, an empty body or an IOException becomes MediaDrmRequestFailedException, and the
     * connection is disconnected in every case.
     */
    private byte[] doPost(@NonNull String url, @Nullable HashMap<String, String> headers, @Nullable byte[] postData)
            throws MediaDrmRequestFailedException {
        byte[] responseData;
        HttpURLConnection http = null;

        try {
            URL postUrl = new URL(url);

            Log.d(TAG, "doPost: start connecting: " + postUrl.toString());
            http = (HttpURLConnection) postUrl.openConnection();
            http.setConnectTimeout(SOCKET_TIMEOUT_MSEC);
            http.setReadTimeout(READ_TIMEOUT_MSEC);
            http.setRequestMethod("POST");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    http.setRequestProperty(key, headers.get(key));
                }
            }
            // Output is enabled only when there is a body to send, and connect runs before the
            // body is written.
            http.setDoOutput((postData != null && postData.length != 0));
            http.setDoInput(true);
            http.connect();

            if (postData != null && postData.length > 0) {
                OutputStream output = null;
                try {
                    output = http.getOutputStream();
                    output.write(postData);
                } catch (IOException e) {
                    throw new MediaDrmRequestFailedException("Unable to write data in POST request", e);
                } finally {
                    if (output != null) output.close();
                }
            }

            // A 401 carries an HttpUnauthorizedException as its cause, so callers can recognize an
            // authorization failure by the cause type; other codes carry only the message.
            int respCode = WebApiHelper.getResponseCode(http);
            if (respCode != HttpURLConnection.HTTP_OK) {
                if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + respCode, new HttpUnauthorizedException());
                } else {
                    throw new MediaDrmRequestFailedException("License request was failed, statusCode=" + respCode);
                }
            }

            Log.d(TAG, "doPost: request was successful");
            WebApiHelper.dumpHttpResponseHeaders(TAG, http);

            responseData = getResponseData(http);
            if (responseData.length == 0) {
                throw new MediaDrmRequestFailedException("No license response was obtained from Server");
            }
            Log.d(TAG, "doPost: Response data length=" + responseData.length);
        } catch (IOException e) {
            Log.d(TAG, "Exception caught while connecting", e);
            throw new MediaDrmRequestFailedException("Exception caught while connecting", e);
        } finally {
            // Errors from disconnect are ignored, so they cannot replace the result or an
            // exception already being thrown.
            if (http != null) {
                try {
                    http.disconnect();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        return responseData;
    }

    /**
     * Ulize Live TicketApi経由で、ticketを取得する
     * {
     * "error":0,
     * "data":{
     * "ticket":"<TICKET>"},
     * "version":2
     * }
     *
     * @throws IOException
     */
    private void acquireTicket() throws IOException {
        Log.enter(TAG, "acquireTicket", "");

        String ticketApi = params.ticketApi;

        String videoId = params.videoId;

        if (TextUtils.isEmpty(ticketApi)) {
            Log.d(TAG, "acquireTicket: No ticketApi was specified");
            return;
        }
        Log.d(TAG, "acquireTicket: param{ticketApi=" + ticketApi + ", videoId=" + videoId + "}");

        // Ticket 取得
        String ticket = WebApiHelper.requestTicket(context, ticketApi, videoId);

        if (TextUtils.isEmpty(ticket)) {
            Log.d(TAG, "acquireTicket: Ticket request failed");
            return;
        }

        Log.d(TAG, "acquireTicket: acquire Ticket successfully");
        params.ticket = ticket;
    }

    /**
     * Reads the stream to its end in 10240-byte chunks held in memory, where -1 from read marks
     * the end. The stream is closed even if reading throws.
     */
    private byte[] getResponseData(final HttpURLConnection http) throws IOException {
        InputStream responseIn = null;
        try {
            responseIn = http.getInputStream();
            // Write InputStream to ByteArrayOutputStream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[10240];
            while (true) {
                int nRead = responseIn.read(buff);
                if (nRead == -1) {
                    break;
                }
                bos.write(buff, 0, nRead);
            }
            return bos.toByteArray();

        } finally {
            if (responseIn != null) {
                responseIn.close();
            }
        }
    }

    /**
     * A subclass, so a ticket failure still fits executeKeyRequest's declared exception.
     */
    public static class TicketAcquisitionFailedException extends MediaDrmRequestFailedException {

        public TicketAcquisitionFailedException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Public mutable fields; ticket may start empty and be filled in by acquireTicket.
     */
    public static class Params {
        public String licenseServerUrl;

        public String ticket;
        public String ticketApi;
        public String videoId;                //videoId もしくは licenseQueryStreamid
        public boolean needTicketAcquisition;

        @Override
        public String toString() {
            return "Params{" +
                    "licenseServerUrl='" + licenseServerUrl + '\'' +
                    ", ticket='" + ticket + '\'' +
                    ", ticketApi='" + ticketApi + '\'' +
                    ", videoId='" + videoId + '\'' +
                    ", needTicketAcquisition=" + needTicketAcquisition +
                    '}';
        }
    }
}
