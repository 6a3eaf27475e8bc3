package jp.co.welnono.ulizaplayer;

import android.util.SparseArray;

public class DownloadManagerHelper {
    private static final SparseArray<String> STATUS_MAP = new SparseArray<>();
    static {
        STATUS_MAP.put(16, "STATUS_FAILED");
        STATUS_MAP.put(4, "STATUS_PAUSED");
        STATUS_MAP.put(1, "STATUS_PENDING");
        STATUS_MAP.put(2, "STATUS_RUNNING");
        STATUS_MAP.put(8, "STATUS_SUCCESSFUL");
    }

    private static final SparseArray<String> ERROR_REASON_MAP;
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
        ERROR_REASON_MAP.put(1008, "ERROR_CANNOT_RESUME: ome possibly transient error occurred but we can't resume the download.");
        ERROR_REASON_MAP.put(1007, "ERROR_DEVICE_NOT_FOUND: no external storage device was found.");
        ERROR_REASON_MAP.put(1009, "ERROR_FILE_ALREADY_EXISTS: the requested destination file already exists (the download manager will not overwrite an existing file).");
        ERROR_REASON_MAP.put(1001, "ERROR_FILE_ERROR: a storage issue arises which doesn't fit under any other error code.");
        ERROR_REASON_MAP.put(1004, "ERROR_HTTP_DATA_ERROR: an error receiving or processing data occurred at the HTTP level.");
        ERROR_REASON_MAP.put(1006, "ERROR_INSUFFICIENT_SPACE: there was insufficient storage space.");
        ERROR_REASON_MAP.put(1005, "ERROR_TOO_MANY_REDIRECTS: there were too many redirects.");
        ERROR_REASON_MAP.put(1002, "ERROR_UNHANDLED_HTTP_CODE: an HTTP code was received that download manager can't handle.");
        ERROR_REASON_MAP.put(1000, "ERROR_UNKNOWN: the download has completed with an error that doesn't fit under any other error code.");
    }
    static {
        PAUSED_REASON_MAP = new SparseArray<>();
        PAUSED_REASON_MAP.put(3, "PAUSED_QUEUED_FOR_WIFI");
        PAUSED_REASON_MAP.put(4, "PAUSED_UNKNOWN");
        PAUSED_REASON_MAP.put(2, "PAUSED_WAITING_FOR_NETWORK");
        PAUSED_REASON_MAP.put(1, "PAUSED_WAITING_TO_RETRY");
    }


    public static String getReason(int iDownloadStatus, int iReason) {
        String reason = null;
        switch (iDownloadStatus) {
            case 4:
                reason = getPauseReason(iReason);
                break;
            case 16:
                reason = getErrorReason(iReason);
                break;
        }
        return reason;
    }


    public static String getErrorReason(int reason) {
        String errorString = ERROR_REASON_MAP.get(reason);
        if (errorString == null){
            errorString = "ERROR_" + reason;
        }
        return errorString;
    }


    public static String getPauseReason(int reason){
        String resultString = PAUSED_REASON_MAP.get(reason);
        if (resultString == null) {
            resultString = "PAUSED_" + reason;
        }
        return resultString;
    }
}
