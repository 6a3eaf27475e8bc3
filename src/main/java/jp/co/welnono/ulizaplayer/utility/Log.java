package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Printer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.loader.HttpPostAsyncTaskLoader;

/**
 * ログ
 * 
 */
public class Log implements Printer {
    /**
     * タグ接頭辞
     */
    public static final String TAG_PREFIX = "ULP_";
    /**
     * 本クラスのタグ
     */
    public static final String TAG = "Log";
    /**
     * ログレベル: VERBOSE < DEBUG < WARN < INFO < ERROR < ASSERT
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    /**
     * INFO and WARN are the reverse of android.util.Log, where WARN is 5 and INFO 4. Here WARN
     * ranks below INFO. CHR maps 4 to 'W' and 5 to 'I', so keep these values and CHR in step.
     */
    public static final int INFO = 5;
    public static final int WARN = 4;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * アプリ名
     */
    public static String sAppName = "UlizaPlayer";

    public static final int FILE_OUTPUT = Integer.parseInt("1");

    public static final String DIR_NAME = sAppName;
    public static final String FILE_NAME = Build.MODEL + "_" + sAppName + ".log";

    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");
    public static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Indexed by level value: 2 'V', 3 'D', 4 'W', 5 'I', 6 'E', 7 'A'. A level outside 0..7
     * throws ArrayIndexOutOfBoundsException in _log, even though its switch has a default.
     */
    private static final char[] CHR = { '0', '0', 'V', 'D', 'W', 'I', 'E', 'A' };
    private static File sOutFile = null;
    /**
     * Uploads of the log file that are running; write() skips the file while any runs.
     */
    private static final AtomicInteger sSendingCount = new AtomicInteger();
    private static final boolean DDEBUG = false;

    /**
     * デバッグが有効
     */
    private static boolean sIsDebug = BuildConfig.DEBUG;
    /**
     * ログレベル (このレベル未満のログは出力しない)
     */
    public static int LEVEL = enableDebugLog(BuildConfig.DEBUG);
    /**
     * インスタンス
     */
    private static Log sInstance = null;
    /**
     * ログタグ
     */
    private String mTag = TAG_PREFIX + sAppName;
    /**
     * 出力レベル
     */
    private int mLevel = android.util.Log.VERBOSE;
    /**
     * ログ出力ディレクトリ
     */
    public final String DIR;
    /**
     * ログ出力ファイル
     */
    public final String FILE;

    /**
     * ログ出力のON/OFF
     * 
     * @param isEnable true: ON, false: OFF
     * @return ログレベル
     */
    public static int enableDebugLog(boolean isEnable) {
        // This also runs during class initialisation through LEVEL's initializer. At that point
        // sInstance is still null, so this entry line is dropped.
        Log.enter(TAG, "enableDebugLog", "isEnable=" + isEnable);
        sIsDebug = isEnable;
        // Debug on lets every level through. Off keeps only ERROR and ASSERT, but _log drops
        // everything anyway while sIsDebug is false.
        LEVEL = sIsDebug ? VERBOSE : ERROR;
        return LEVEL;
    }
    
    /**
     * インスタンス生成禁止。
     */
    private Log() {
        throw new IllegalStateException();
    }

    /**
     * インスタンス生成
     * 
     * @param context Context
     */
    private Log(Context context) {
        if (context == null) {
            throw new IllegalStateException();
        }
        // Inside the app's internal files directory, e.g.
        // <filesDir>/UlizaPlayer/<model>_UlizaPlayer.log.
        DIR = context.getFilesDir().getPath() + "/" + DIR_NAME + "/";
        FILE = DIR + FILE_NAME;
    }

    /**
     * インスタンス生成
     * 
     * @param context Context
     * @return Log
     */
    public static synchronized Log createInstance(Context context) {
        // Only the first context is used. Later calls return the same instance with the original
        // paths.
        if (sInstance == null) {
            sInstance = new Log(context);
        }
        
        return sInstance;
    }

    @Override
    public void println(String msg) {
        // mLevel is always VERBOSE, so Printer output goes to v().
        switch (mLevel) {
        case VERBOSE:
            v(mTag, msg);
            break;
        case DEBUG:
            d(mTag, msg);
            break;
        case INFO:
            i(mTag, msg);
            break;
        case WARN:
            w(mTag, msg);
            break;
        case ERROR:
            e(mTag, msg);
            break;
        default:
            v(mTag, msg);
            break;
        }
    }

    /**
     * 未処理例外を拾うためのUncaughtExceptionHandlerを登録する
     */
    public static void registerUncaughtException() {
        enter(TAG, "registerUncaughtException", "");
        // Saved so the previous crash handling still runs after the trace is logged.
        final Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // Turning file output on deletes the existing log file if output was off, so the
                // file then starts with this trace. Turning it off afterwards leaves file output
                // off, even if it was on before the crash.
                enableFileOut(true);    // ファイル出力
                Log.e(TAG, "", e);
                enableFileOut(false);   // ファイル停止
                
                // 保存済みの UncaughtExceptionHandler を呼び出す
                savedUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });
    }

    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param method メソッド名
     */
    public static void enter(String tag, String method) {
        // ENTER and EXIT lines are logged at DEBUG.
        log(DEBUG, tag, method, "ENTER:");
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param method メソッド名
     * @param msg ログメッセージ
     */
    public static void enter(String tag, String method, String msg) {
        log(DEBUG, tag, method, "ENTER: " + msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param method メソッド名
     * @param msg ログメッセージ
     */
    public static void exit(String tag, String method, String msg) {
        log(DEBUG, tag, method, "EXIT: " + msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     */
    public static void v(String tag, String msg) {
        log(VERBOSE, tag, null, msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     * @param tr Throwable
     */
    public static void v(String tag, String msg, Throwable tr) {
        log(VERBOSE, tag, null, msg + stackTraceMessage(tr));
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     */
    public static void d(String tag, String msg) {
        log(DEBUG, tag, null, msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     * @param tr Throwable
     */
    public static void d(String tag, String msg, Throwable tr) {
        log(DEBUG, tag, null, msg + stackTraceMessage(tr));
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     */
    public static void w(String tag, String msg) {
        log(WARN, tag, null, msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     * @param tr Throwable
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(WARN, tag, null, msg + stackTraceMessage(tr));
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     */
    public static void i(String tag, String msg) {
        log(INFO, tag, null, msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     * @param tr Throwable
     */
    public static void i(String tag, String msg, Throwable tr) {
        log(INFO, tag, null, msg + stackTraceMessage(tr));
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     */
    public static void e(String tag, String msg) {
        log(ERROR, tag, null, msg);
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param msg ログメッセージ
     * @param tr Throwable
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, null, msg + stackTraceMessage(tr));
    }
    
    /**
     * @see Log#log(int, String, String, String)
     * @param tr Throwable
     * @return StackTrace
     */
    public static String stackTraceMessage(Throwable tr) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        // tr must be non-null.
        tr.printStackTrace(pWriter);
        pWriter.flush();
        return sWriter.toString();
    }
    
    /**
     * ログを出力します。
     * 
     * @param level ログレベル(VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param method メソッド名
     * @param msg ログメッセージ
     */
    public static void log(int level, String tag, String method, String msg) {
        // Calls made before createInstance are dropped silently.
        if (sInstance == null) {
            return;
        }
        sInstance._log(level, tag, method, msg);
    }
    
    /**
     * ログを出力します。
     * 
     * @param level ログレベル(VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT)
     * @param tag ログタグ (TAG_PREFIX はつかない)
     * @param method メソッド名
     * @param msg ログメッセージ
     */
    private void _log(int level, String tag, String method, String msg) {
        // With debug off, nothing reaches logcat or the file, whatever the level.
        if (!sIsDebug) {
            return;
        }
        if (level < LEVEL) {
            return;
        }
        tag = TAG_PREFIX + tag;
        msg = ((method == null) ? "" : "[" + method + "] ") + msg;
        switch (level) {
            case VERBOSE:
                android.util.Log.v(tag, msg);
                break;
            case DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case INFO:
                android.util.Log.i(tag, msg);
                break;
            case WARN:
                android.util.Log.w(tag, msg);
                break;
            case ERROR:
                android.util.Log.e(tag, msg);
                break;
            default:
                android.util.Log.v(tag, msg);
                break;
        }
        // The timestamp is in Asia/Tokyo time regardless of the device time zone.
        final String date = toString(Calendar.getInstance(TIME_ZONE));
        final String threadId = String.valueOf(Thread.currentThread().getId());
        final String threadName = Thread.currentThread().getName();

        // One tab-separated line: level letter, time, app name, thread id, thread name, prefixed
        // tag, message.
        final String writeLog = CHR[level] + "\t" + date + "\t" + sAppName + "\t" + threadId + "\t" + threadName
                + "\t" + tag + "\t" + msg + NEWLINE;

        // Reaches the file only while file output is enabled (sOutFile set) and no upload runs.
        write(FILE, writeLog);
    }
    
    /**
     * ログファイル出力のON/OFF
     * 
     * @param isEnable true: ON, false: OFF
     */
    public static void enableFileOut(boolean isEnable) {
        Log.enter(TAG, "enableFileOut", "isEnable=" + isEnable);
        
        if (sInstance == null) {
            return;
        }
        
        if (!isEnable) {
            sOutFile = null;
        } else {
            // File output needs debug on and the directory in place. If either fails, sOutFile
            // stays null and write() does nothing.
            if (sIsDebug && sInstance.makeDir()) {
                sInstance.makeLogFile();
            }
        }
    }
    
    /**
     * 既存のログファイルを削除する
     */
    private synchronized void makeLogFile() {
        // The old file is deleted only on the first enable after being off. Enabling again while
        // on keeps appending.
        if (sOutFile == null) {
            sOutFile = new File(FILE);
            sOutFile.delete();
        }
    }
    
    /**
     * ログファイルに出力する
     * 
     * @param fname ファイル名（未使用⇒sOutFileに変更）
     * @param writeLog 出力文字列
     */
    public static void write(String fname, String writeLog) {
        if (!sIsDebug) {
            return;
        }

        // fname is ignored; sOutFile decides the target. Nothing is written while it is uploaded.
        if (sOutFile == null || sSendingCount.get() > 0) {
            return;
        }
        
        FileOutputStream fstream = null;
        BufferedWriter bw = null;
        try {
            // Opened in append mode and closed for every line, so the text is on disk once the
            // call returns.
            fstream = new FileOutputStream(sOutFile, true);
            bw = new BufferedWriter(new OutputStreamWriter(fstream), 8 * 1024);
            bw.append(writeLog);
        } catch (IOException e) {
            android.util.Log.e(TAG_PREFIX + TAG, "Failed to write log", e);
        } finally {
            if (bw != null) {
                try {
                    // Closing the writer flushes the buffer; the later close of the stream then
                    // has nothing left to write.
                    bw.close();
                } catch (Exception e) {}
            }
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * ログ出力ディレクトリを作成する
     * 
     * @return true: 作成済み or 作成成功, false: 作成失敗
     */
    private boolean makeDir() {
        boolean exists = false;
        if (!TextUtils.isEmpty(DIR)) {
            File file = new File(DIR);
            // If a plain file sits at the directory path, this returns false rather than replacing
            // it.
            if (file.exists()) {
                if (file.isDirectory()) {
                    exists = true; // already exists
                } else {
                    android.util.Log.d(TAG_PREFIX + TAG, "file already exists");
                }
            } else if (file.mkdirs()) {
                exists = true; // created
            } else {
                android.util.Log.d(TAG_PREFIX + TAG, "mkdirs() failed");
            }
        }
        return exists;
    }
    
    /**
     * Calendar -> String
     * 
     * @param cal カレンダー
     * @return 時間文字列
     */
    public static String toString(Calendar cal) {
        // Format yyyy/MM/dd HH:mm:ss.SSS, 23 characters for a four-digit year. Every field is
        // zero-padded, e.g. 7 ms gives ".007" and 45 ms gives ".045".
        final StringBuilder sb = new StringBuilder(23);
        sb.append(cal.get(Calendar.YEAR)).append('/');

        int val = cal.get(Calendar.MONTH) + 1;
        if (val < 10) {
            sb.append('0');
        }
        sb.append(val).append('/');

        val = cal.get(Calendar.DATE);
        if (val < 10) {
            sb.append('0');
        }
        sb.append(val).append(' ');

        val = cal.get(Calendar.HOUR_OF_DAY);
        if (val < 10) {
            sb.append('0');
        }
        sb.append(val).append(':');

        val = cal.get(Calendar.MINUTE);
        if (val < 10) {
            sb.append('0');
        }
        sb.append(val).append(':');

        val = cal.get(Calendar.SECOND);
        if (val < 10) {
            sb.append('0');
        }
        sb.append(val).append('.');

        val = (int) (cal.getTimeInMillis() % 1000);
        if (val < 10) {
            sb.append("00");
        } else if (val < 100) {
            sb.append('0');
        }

        sb.append(val);
        return sb.toString();
    }
    
    public static void sendLog(final Context context, final String url, final Handler cb) {
        Log.enter(TAG, "sendLog", "");
        if (sInstance == null || !sIsDebug) {
            return;
        }
        // The count keeps lines logged during the upload out of the file while it is read. The
        // file setting itself is left alone, so overlapping uploads and a change of the setting
        // during one keep what they set.
        sSendingCount.incrementAndGet();
        new Thread(new Runnable() {
            public void run() {
                String resData = sInstance.sendLog(context, url);
                // The Handler gets what=1234 with the response text or, on a read failure, the
                // exception class name.
                cb.sendMessage(Message.obtain(cb, 1234, resData));
                sSendingCount.decrementAndGet();
            }
        }).start();
    }
    
    private String sendLog(Context context, String url) {
        File file = new File(FILE);
        byte[] data = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // The array is sized to the file length at this moment; lines written later are not
            // sent.
            data = new byte[(int) file.length()];
            android.util.Log.d(TAG_PREFIX + TAG, "log file size=" + file.length());
            stream.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return e.getClass().getSimpleName();
        } catch (IOException e) {
            e.printStackTrace();
            return e.getClass().getSimpleName();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {}
            }
        }

        ByteBuffer bb = ByteBuffer.allocate(1024);
        HttpPostAsyncTaskLoader client = new HttpPostAsyncTaskLoader<>(context);
        client.acquireData(url, data, bb);
        // The response is the bytes written into the 1024-byte buffer up to its position, decoded
        // with the platform default charset.
        String resData = new String(bb.array(), 0, bb.position());
        android.util.Log.d(TAG_PREFIX + TAG, resData);
        return resData;
    }
}
