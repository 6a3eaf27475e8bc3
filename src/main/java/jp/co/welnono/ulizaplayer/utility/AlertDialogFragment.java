/*
 * Shows a two-button alert dialog whose title, message and button labels come from the fragment's
 * argument Bundle, and reports clicks and cancellation to the hosting Activity through Listener.
 * The static show methods build that Bundle under the KEY_ constants and attach a new fragment to
 * the given FragmentManager. onCreateDialog then hands a builder and the same arguments to
 * onCreateDialogByBuilder. If the Activity does not implement Listener, button presses and
 * cancellation are dropped without any callback.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Dialog表示用共通
 * 共通DialogFragment
 */
public class AlertDialogFragment extends DialogFragment {
    
    /**
     * Keys under which show stores the strings and onCreateDialogByBuilder reads them; a caller
     * using show(fm, tag, Bundle) must fill these keys itself.
     */
    public static final String KEY_TITLE = "_title";
    public static final String KEY_MESSAGE = "_message";
    public static final String KEY_POSITIVE_BTN = "_positive_btn";
    public static final String KEY_NEGATIVE_BTN = "_negative_btn";
    
    private static final String TAG = AlertDialogFragment.class.getSimpleName();
    
    /**
     * Every callback receives the tag given to show, so one Activity can tell apart several
     * dialogs it opened.
     */
    public interface Listener {
        void onPositiveClick(String tag);
        void onNegativeClick(String tag);
        void onCancel(String tag);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateDialog", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // If the fragment was created without arguments, args is null and onCreateDialogByBuilder
        // throws on its first getString.
        return onCreateDialogByBuilder(builder, getArguments());
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.enter(TAG, "onCancel", "");
        Activity act = getActivity();
        // The Activity is looked up when the event fires rather than stored, so a re-created
        // Activity still gets the callback.
        if (act instanceof Listener) {
            ((Listener) act).onCancel(getTag());
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
        
        Dialog dialog = getDialog();
        if (null != dialog) {
            // Touching outside no longer dismisses the dialog, but a cancel such as the back key
            // still reaches onCancel.
            dialog.setCanceledOnTouchOutside(false);
        }
    }
    
    protected Dialog onCreateDialogByBuilder(AlertDialog.Builder builder, Bundle args) {
        builder.setTitle(args.getString(KEY_TITLE));
        builder.setMessage(args.getString(KEY_MESSAGE));
        builder.setPositiveButton(args.getString(KEY_POSITIVE_BTN), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                Log.enter(TAG, "onClick", "PositiveButton-onClick");
                Activity act = getActivity();
                if (act instanceof Listener) {
                    ((Listener) act).onPositiveClick(getTag());
                }
            }
        });
        builder.setNegativeButton(args.getString(KEY_NEGATIVE_BTN), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                Log.enter(TAG, "onClick", "NegativeButton-onClick");
                Activity act = getActivity();
                if (act instanceof Listener) {
                    ((Listener) act).onNegativeClick(getTag());
                }
            }
        });
        return builder.create();
    }

    public static void show(FragmentManager fm, String tag, String title, String message, String positiveBtn, String negativeBtn) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_POSITIVE_BTN, positiveBtn);
        bundle.putString(KEY_NEGATIVE_BTN, negativeBtn);
        show(fm, tag, bundle);
    }
    
    public static void show(FragmentManager fm, String tag, Bundle args) {
        Log.enter(TAG, "show", "");
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        // The tag given here is what getTag() returns in each Listener callback.
        fragment.show(fm, tag);
    }
}
