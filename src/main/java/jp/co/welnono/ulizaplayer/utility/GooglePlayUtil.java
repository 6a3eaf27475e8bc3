/*
 * Checks whether Google Play services is usable and, when it is not, shows the library's error
 * dialog inside a support DialogFragment. The three-argument updateGooglePlayServices can skip the
 * check once any check has run, using the static done flag that the two-argument version sets on
 * every call. Both return true only when the status was not SUCCESS. The activity passed in must
 * be a FragmentActivity, because the dialog is shown through its support FragmentManager.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SupportErrorDialogFragment;

import jp.co.welnono.ulizaplayer.BuildConfig;

/**
 * Google Playサービスユーティリティ
 *
 */
public class GooglePlayUtil {
    
    private static final String TAG = GooglePlayUtil.class.getSimpleName();
    
    /**
     * Request code handed to getErrorDialog; the result of the resolution activity returns to the
     * activity's onActivityResult with this code.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY = 8811;
    
    /**
     * Process-wide flag with no synchronization; no method shown here clears it.
     */
    private static boolean done = false;
    
    public static int isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(context);
    }
    
    /**
     * Google Play最新化チェック（１回のみ）
     * 
     * @param activity Activity
     * @param cancelListener キャンセルリスナー
     * @param once 一回だけチェック
     * @return true: エラーあり(最新化してない), false: エラーなし(最新)
     */
    public static boolean updateGooglePlayServices(Activity activity, DialogInterface.OnCancelListener cancelListener,
            boolean once) {
        Log.enter(TAG, "updateGooglePlayServices");
        // Example: the first call with once=true finds done false and runs the check; a second
        // call returns false at once, even if the first one found an error.
        if (once && done) {
            return false;
        }
        return updateGooglePlayServices(activity, cancelListener);
    }
    
    /**
     * Google Play最新化チェック（毎回）
     * 
     * @param activity Activity
     * @param cancelListener キャンセルリスナー
     * @return true: エラーあり(最新化してない), false: エラーなし(最新)
     */
    public static boolean updateGooglePlayServices(Activity activity, DialogInterface.OnCancelListener cancelListener) {
        Log.enter(TAG, "updateGooglePlayServices");
        // Set before the check, so later once=true calls skip the check even when this one fails.
        done = true;
        boolean ret = true;
        int status = isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            String errorMsg = "Google Play 開発者サービスのエラー code=" + status;
            Log.e(TAG, errorMsg);
            if (BuildConfig.DEBUG) {
                Toast.makeText(activity, "[DBG]" + errorMsg, Toast.LENGTH_SHORT).show();
            }
            // The result of showErrorDialogFragment is ignored, so ret stays true even when no
            // dialog could be shown.
            showErrorDialogFragment(activity, status, REQUEST_CODE_GOOGLE_PLAY, cancelListener);    
        } else {
            ret = false;
        }
        return ret;
    }
    
    private static boolean showErrorDialogFragment(Activity activity, int status, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        Log.enter(TAG, "showErrorDialogFragment");
        boolean isOpen = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // getErrorDialog returns null when the status cannot be resolved by the user, and in that
        // case nothing is shown.
        Dialog dialog = googleAPI.getErrorDialog(activity, status, requestCode, cancelListener);
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Throws ClassCastException if the activity is not a FragmentActivity.
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fm = fragmentActivity.getSupportFragmentManager();
            SupportErrorDialogFragment errorDialogFragment = SupportErrorDialogFragment.newInstance(dialog, cancelListener);
            errorDialogFragment.show(fm, "GooglePlayServicesErrorDialog");
            isOpen = true;
        }
        return isOpen;
    }
}
