/*
 * Settings screen built from R.xml.preferences. When the activity is created and the app is not
 * streaming-only, it queries the provider for rows whose download_status is not 3 and, if any
 * exist, disables the whole screen and shows an info dialog. The restore-defaults entry asks for
 * confirmation, clears all preferences except the encryption key and IV pair, reapplies the XML
 * defaults and rebuilds the screen. Debug builds with an upload URL also get a log-send button.
 */
package jp.co.welnono.ulizaplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.welnono.ulizaplayer.android.support.v4.preference.PreferenceFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

public class SettingsFragment extends PreferenceFragment {

	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Created anew on each log-button click to receive the upload reply.
	 */
	private Handler mHandler;

	/////////////////////////////////////////////////////////////////////////////
	// Fragment
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.enter(TAG, "onCreate", "");

		super.onCreate(savedInstanceState);

		init();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.enter(TAG, "onViewCreated", "");

		super.onViewCreated(view, savedInstanceState);

		setupSubmitButton((ViewGroup) view);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		Log.enter(TAG, "onActivityCreated", "");

		super.onActivityCreated(bundle);

		setHasOptionsMenu(true);

        if (!RemoteEnv.isStreamingOnly()) {
            Cursor c = null;

            try {
                // A null cursor is handled below, which leaves the screen's enabled state
                // unchanged.
                c = getActivity().getContentResolver().query(PlayerContract.getContentUri(getContext()), null, SELECTION_OF_STATUS_DOWNLOADING, null,  null);

                // moveToFirst returns true only when at least one row matched the selection.
                if (c != null && c.moveToFirst()) {
                    Log.v(TAG, "AlertDownloading: count=" + c.getCount());

                    getPreferenceScreen().setEnabled(false);     //設定の変更不能

                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setMessage(R.string.dlg_settings_alert_downloading);
                    dlg.setIcon(android.R.drawable.ic_dialog_info);
                    dlg.setPositiveButton(android.R.string.ok, null);
                    dlg.show();

                } else {
                    getPreferenceScreen().setEnabled(true);      //設定の変更可能
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.enter(TAG, "onCreateOptionsMenu", "");

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.enter(TAG, "onPrepareOptionsMenu", "");

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroyView() {
		Log.enter(TAG, "onDestroyView", "");

		super.onDestroyView();
	}

	/////////////////////////////////////////////////////////////////////////////
	// OnClickListener
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * 「標準に戻す」（すべての項目を選択する）ボタンが押下された場合
	 * @param preference
	 * @return
	 */
	private boolean onPreferenceClickRestoreDefaultSettings(Preference preference) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setMessage(R.string.dlg_settings_confirm_restore);
		dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.enter(TAG, "onClick", "");

				restoreDefaultSettings();
			}
		});
		dlg.setNegativeButton(android.R.string.cancel, null);
		dlg.show();

		return true;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Helper
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * 設定値をクリア/再チェック/追加を行う
	 */
	private void restoreDefaultSettings() {
		// Order matters: the key and IV are read before the clear, defaults are rewritten, and the
		// screen is rebuilt last so it shows the reset values.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// 暗号化キーとIVを退避
		String prefEncryptionKey = getString(R.string.pref_key_hls_Key_Encryption_Key);
		String encryptionKey = sp.getString(prefEncryptionKey, null);
		String prefEncryptionIv = getString(R.string.pref_key_hls_Key_Encryption_IV);
		String encryptionIv = sp.getString(prefEncryptionIv, null);

		// 値をクリア
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		// 暗号化キーとIVを書き戻し
		if(encryptionKey != null && encryptionIv != null) {
			editor.putString(prefEncryptionKey, encryptionKey);
			editor.putString(prefEncryptionIv, encryptionIv);
		}
		editor.apply();

		// 再チェック
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);

		// 追加
		reloadPref();

		Log.v(TAG, "Restored default-settings");
	}

	/**
	 * Called from onCreate and again from reloadPref, so the click listener and title are attached
	 * to each freshly inflated preference.
	 */
	private void init() {
		addPreferencesFromResource(R.xml.preferences);

		{
			// 「標準に戻す」（すべての項目を選択する）ボタンが押下された場合
			Preference pref = findPreference(getString(R.string.pref_key_restore_default_settings));
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Log.enter(TAG, "onPreferenceClick", "");

					return onPreferenceClickRestoreDefaultSettings(preference);
				}
			});
		}
		
        {
        	PreferenceCategory prefBackgroundPlaybackCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_allow_background_playback_Category));
        	
        	// The background-playback category is removed when RemoteEnv says its switch should
        	// not be shown.
        	if( !RemoteEnv.isShowBGPlaybackSwitch(getActivity())) {
        		PreferenceScreen prefScreen = getPreferenceScreen();
        		prefScreen.removePreference(prefBackgroundPlaybackCategory);
        	}
        }

		{
			// バージョンコードとバージョン名を表示
			String versionCode = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_CODE");
			String versionName = ResourceUtils.getString(getActivity(), "ulizaplayer.app.VERSION_NAME");
			// If either resource string is empty, both fall back to the fixed name and code below.
			if( TextUtils.isEmpty(versionCode) || TextUtils.isEmpty(versionName)) {
				versionCode = String.valueOf(210100);
				versionName = "2.10.1";
			}

			Preference pref = findPreference(getString(R.string.pref_key_version_display));
			pref.setTitle(getString(R.string.pref_version_display, versionName, versionCode));
		}
	}

	/**
	 * 設定項目を初期化する.
	 */
	private void reloadPref() {
		// Existing entries are cleared first; otherwise init would append a second copy of every
		// preference.
		if (getPreferenceScreen() != null && getPreferenceScreen().getPreferenceCount() > 0) {
			getPreferenceScreen().removeAll();
		}

		init();
	}

	/**
	 * Runs only in debug builds with a non-empty upload URL; the button is 200 pixels tall, full
	 * width, at the bottom.
	 */
	private void setupSubmitButton(ViewGroup view) {
		Log.enter(TAG, "setupSubmitButton", "");

		if(BuildConfig.DEBUG) {
			if(!TextUtils.isEmpty(RemoteEnv.getLogUploadUrl())) {
				final Button button = new Button(getActivity());
				button.setText("ログ送信");
				button.setAllCaps(false);
				button.setBackgroundColor(Color.WHITE);
				button.setBottom(view.getBottom());
				button.setTextSize(14);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						200,
						Gravity.BOTTOM);

				view.addView(button ,params);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Log.enter(TAG, "onClick", "");

						button.setEnabled(false);
						button.setText("送信済み");

						// Only a message whose what equals 1234 updates the button, with the
						// String in obj as its text.
						mHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);

								if(msg.what == 1234) {
									String resData = (String)msg.obj;
									button.setText(resData);
								}
							}
						};

						Log.sendLog(getActivity().getApplicationContext(), RemoteEnv.getLogUploadUrl(), mHandler);

						// The button is re-enabled after 10000 ms, that is 10 seconds.
						Handler buttonHandler = new Handler();
						buttonHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.enter(TAG, "run", "");
								button.setEnabled(true);
							}
						}, 10000);
					}
				});
			}
		}
	}

    /**
     * Matches every row whose download_status differs from 3; one match is enough to disable the
     * settings.
     */
    private static final String SELECTION_OF_STATUS_DOWNLOADING = "( NOT download_status=3)";

}
