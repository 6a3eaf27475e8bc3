/*
 * Turns DownloadManager status and reason codes into readable strings for logs. Three SparseArray
 * tables are filled once by static initializers when the class loads. getReason picks the pause
 * table or the error table from the status. Codes that are not in a table fall back to a prefix
 * followed by the number.
 */
package jp.co.welnono.ulizaplayer;

import android.app.DownloadManager;
import android.util.SparseArray;

public class DownloadManagerHelper {
    /**
     * Maps each of the five DownloadManager status codes to its constant name.
     */
    private static final SparseArray<String> STATUS_MAP = new SparseArray<>();
    static {
        STATUS_MAP.put(DownloadManager.STATUS_FAILED, "STATUS_FAILED");
        STATUS_MAP.put(DownloadManager.STATUS_PAUSED, "STATUS_PAUSED");
        STATUS_MAP.put(DownloadManager.STATUS_PENDING, "STATUS_PENDING");
        STATUS_MAP.put(DownloadManager.STATUS_RUNNING, "STATUS_RUNNING");
        STATUS_MAP.put(DownloadManager.STATUS_SUCCESSFUL, "STATUS_SUCCESSFUL");
    }

    /**
     * Error reason code to a name plus an explanation.
     */
    private static final SparseArray<String> ERROR_REASON_MAP;
    /**
     * Pause reason code to its constant name.
     */
    private static final SparseArray<String> PAUSED_REASON_MAP;

    static {
        /*
         * download manager :
         * Download error codes.
         * public static final int ERROR_CANNOT_RESUME   = 1008; // 可能性のあるエラーが発生しているが、ダウンロードを再開できない
         * public static final int ERROR_DEVICE_NOT_FOUND = 1007;      // ストレージ(sdcard)が見つからなかった
         * public static final int ERROR_FILE_ALREADY_EXISTS = 1009;   // 同じファイル名のものが既にあった
         * public static final int ERROR_FILE_ERROR = 1001;            // ファイル保存エラー
         * public static final int ERROR_HTTP_DATA_ERROR = 1004;       // データ受信でエラーが発生した
         * public static final int ERROR_INSUFFICIENT_SPACE = 1006;    // ストレージのサイズが不足している
         * public static final int ERROR_TOO_MANY_REDIRECTS = 1005;    // ファイルダウンロードでリダイレクトが多すぎる
         * public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;   // 未定義のHTTPコードを受信した
         * public static final int ERROR_UNKNOWN = 1000;               // 未知のエラー
         */
        ERROR_REASON_MAP = new SparseArray<>();
        ERROR_REASON_MAP.put(DownloadManager.ERROR_CANNOT_RESUME, "ERROR_CANNOT_RESUME: some possibly transient error occurred but we can't resume the download.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_DEVICE_NOT_FOUND, "ERROR_DEVICE_NOT_FOUND: no external storage device was found.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_FILE_ALREADY_EXISTS, "ERROR_FILE_ALREADY_EXISTS: the requested destination file already exists (the download manager will not overwrite an existing file).");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_FILE_ERROR, "ERROR_FILE_ERROR: a storage issue arises which doesn't fit under any other error code.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_HTTP_DATA_ERROR, "ERROR_HTTP_DATA_ERROR: an error receiving or processing data occurred at the HTTP level.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_INSUFFICIENT_SPACE, "ERROR_INSUFFICIENT_SPACE: there was insufficient storage space.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_TOO_MANY_REDIRECTS, "ERROR_TOO_MANY_REDIRECTS: there were too many redirects.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_UNHANDLED_HTTP_CODE, "ERROR_UNHANDLED_HTTP_CODE: an HTTP code was received that download manager can't handle.");
        ERROR_REASON_MAP.put(DownloadManager.ERROR_UNKNOWN, "ERROR_UNKNOWN: the download has completed with an error that doesn't fit under any other error code.");
    }
    static {
        PAUSED_REASON_MAP = new SparseArray<>();
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_QUEUED_FOR_WIFI, "PAUSED_QUEUED_FOR_WIFI");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_UNKNOWN, "PAUSED_UNKNOWN");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_FOR_NETWORK, "PAUSED_WAITING_FOR_NETWORK");
        PAUSED_REASON_MAP.put(DownloadManager.PAUSED_WAITING_TO_RETRY, "PAUSED_WAITING_TO_RETRY");
    }


    /**
     * Only paused and failed downloads carry a reason, so any other status returns null. For
     * example, STATUS_PAUSED with PAUSED_QUEUED_FOR_WIFI returns "PAUSED_QUEUED_FOR_WIFI", and
     * STATUS_SUCCESSFUL returns null whatever the reason.
     */
    public static String getReason(int iDownloadStatus, int iReason) {
        String reason = null;
        switch (iDownloadStatus) {
            case DownloadManager.STATUS_PAUSED:
                reason = getPauseReason(iReason);
                break;
            case DownloadManager.STATUS_FAILED:
                reason = getErrorReason(iReason);
                break;
        }
        return reason;
    }


    /**
     * DownloadManager reports an HTTP status as the reason for some failures, and those codes are
     * not in the table, so reason 404 becomes "ERROR_404". The result is never null.
     */
    public static String getErrorReason(int reason) {
        String errorString = ERROR_REASON_MAP.get(reason);
        if (errorString == null){
            errorString = "ERROR_" + reason;
        }
        return errorString;
    }


    /**
     * An unknown code such as 99 becomes "PAUSED_99". The result is never null.
     */
    public static String getPauseReason(int reason){
        String resultString = PAUSED_REASON_MAP.get(reason);
        if (resultString == null) {
            resultString = "PAUSED_" + reason;
        }
        return resultString;
    }
}
