/*
 * Wraps one FrameworkMediaDrm for a single DRM scheme and tracks one session on it, that session's
 * MediaCrypto, and a state value taken from the DrmSession constants. The usual order is:
 * construct, openSession, initCryptoSession, then either getKeyRequest followed by
 * provideKeyResponse with the server's reply, or restoreKey with a saved key set id (restoreKey
 * opens and initializes by itself). The DRM object is created only in the constructor, and
 * closeSession releases and nulls it, so one instance covers one open-close cycle. removeKeys is a
 * static helper that works on its own temporary MediaDrm.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * DRMのセッション/キーのライフサイクルを管理する<br>
 * - 入力情報は、ExoPlayerから受け取るリクエスト内の対になったセッションID/キーID<br>
 * - そのセッションIDからMediaDrmのSessionIDを操作する対を管理<br>
 * - 有効期限やキーのステータスを管理/取得<br>
 * ExoPlayer 内の セッション/キーのライフサイクルは、キーの有効期限に関係なく維持されるため<br>
 * ここで管理/追跡する<br>
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MediaDrmCryptoSession {

	private static final String TAG = MediaDrmCryptoSession.class.getSimpleName();

	/**
	 * Used to create the DRM object and to tag init data in getKeyRequest; isExpired also compares
	 * it with the Widevine id.
	 */
	final UUID uuid;
	/**
	 * Non-null while a session is open. initCryptoSession, getKeyRequest and provideKeyResponse
	 * throw IllegalStateException when it is null.
	 */
	byte[] sessionId;
	FrameworkMediaCrypto mediaCrypto;

	/**
	 * STATE_RELEASED until openSession, then STATE_OPENED, then STATE_OPENED_WITH_KEYS after keys
	 * are provided or restored, and back to STATE_RELEASED when an open session is closed.
	 */
	int state = DrmSession.STATE_RELEASED;

	FrameworkMediaDrm frameworkMediaDrm = null;

	/**
	 * Prevents construction without a scheme.
	 */
	private MediaDrmCryptoSession() {
		throw new IllegalStateException();
	}

	/**
	 * @param scheme DRMスキームのUUID
	 * @throws UnsupportedSchemeException
	 */
	public MediaDrmCryptoSession(final UUID scheme) throws UnsupportedSchemeException {
		uuid = scheme;
		try {
			// Wrapping UnsupportedDrmException keeps the platform exception type declared by this
			// constructor.
			frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid);
		} catch (UnsupportedDrmException e) {
			throw new UnsupportedSchemeException(e.getMessage());
		}
		// The listener only logs events and does not change any state here.
		frameworkMediaDrm.setOnEventListener(new ExoMediaDrm.OnEventListener() {
			@Override
			public void onEvent(ExoMediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
				Log.enter(TAG, "ExoMediaDrm.OnEventListener#onEvent", "event=" + event + ", extra=" + extra);
			}
		});
	}

	/**
	 * 通常は lazy init なので、必要になったとき以外はOpenしない
	 *
	 * @throws ResourceBusyException
	 * @throws NotProvisionedException
	 */
	public void openSession() throws MediaDrmException {
		// Repeat calls keep the existing session.
		if (sessionId == null) {
			sessionId = frameworkMediaDrm.openSession();
			state = DrmSession.STATE_OPENED;
		}
	}

	public void closeSession() {

		if (sessionId != null) {
			if (mediaCrypto != null) {
				// The crypto object bound to the session is dropped before the session itself
				// closes.
				mediaCrypto = null;
			}
			// Releasing the framework object along with the session means the same instance cannot
			// open another session.
			if (frameworkMediaDrm != null) {
				frameworkMediaDrm.closeSession(sessionId);
				frameworkMediaDrm.release();
				frameworkMediaDrm = null;
			}
			sessionId = null;
			state = DrmSession.STATE_RELEASED;
		} else if (frameworkMediaDrm != null) {
			// A session that never opened still holds its DRM object.
			frameworkMediaDrm.release();
			frameworkMediaDrm = null;
		}
	}

	/**
	 * セッションIDからMediaCryptoを作成する
	 *
	 * @throws MediaCryptoException
	 * @throws IllegalStateException
	 */
	public void initCryptoSession() throws MediaCryptoException, IllegalStateException {
		if (sessionId == null) {
			throw new IllegalStateException("session has been closed");
		}
		// Created once per session and dropped again by closeSession.
		if (mediaCrypto == null) {
			mediaCrypto = frameworkMediaDrm.createMediaCrypto(sessionId);
		}
	}

	/**
	 * Frameworkへキーリクエストを作成依頼する
	 *
	 * @param initData
	 * @param mimeType
	 * @param requestType
	 * @param optionalParameters
	 * @return
	 * @throws NotProvisionedException
	 * @throws IllegalStateException
	 */
	public ExoMediaDrm.KeyRequest getKeyRequest(byte[] initData, @Nullable String mimeType, int requestType, @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException, IllegalStateException {
		if (sessionId == null) {
			throw new IllegalStateException("session has been closed");
		}
		// Null init data passes a null list to the framework. Otherwise the raw bytes are wrapped
		// as one scheme-data entry for this instance's uuid and the given mime type.
		return frameworkMediaDrm.getKeyRequest(sessionId, initData == null ? null : Collections.singletonList(new DrmInitData.SchemeData(uuid, mimeType, initData)), requestType, optionalParameters);
	}

	/**
	 * Frameworkへキーの応答データを供給する
	 *
	 * @param keyBytes
	 * @return
	 * @throws DeniedByServerException
	 * @throws NotProvisionedException
	 * @throws IllegalStateException
	 */
	public byte[] provideKeyResponse(byte[] keyBytes) throws DeniedByServerException, NotProvisionedException, IllegalStateException {
		if (sessionId == null) {
			throw new IllegalStateException("session has been closed");
		}
		// The returned key set id is the kind of value restoreKey and removeKeys take later.
		byte[] keySetId = frameworkMediaDrm.provideKeyResponse(sessionId, keyBytes);
		if (BuildConfig.DEBUG) {
			dumpSession();
		}
		state = DrmSession.STATE_OPENED_WITH_KEYS;
		return keySetId;
	}

	/**
	 * 必要な情報をセットアップしてから、キーを読み込む。
	 *
	 * @param keySetId
	 * @throws ResourceBusyException
	 * @throws NotProvisionedException
	 * @throws MediaCryptoException
	 */
	public void restoreKey(byte[] keySetId) throws MediaDrmException, MediaCryptoException {
		Log.enter(TAG, "restoreKey", "");
		// A null or empty id returns without opening a session or changing state.
		if (keySetId == null || keySetId.length == 0) {
			Log.d(TAG, "restoreKey: ignore empty keySetId");
			return;
		}

		// Both calls do nothing when already done, so restoring into an open session reuses its
		// session and crypto object.
		openSession();
		initCryptoSession();
		frameworkMediaDrm.restoreKeys(sessionId, keySetId);
		if (BuildConfig.DEBUG) {
			dumpSession();
		}
		state = DrmSession.STATE_OPENED_WITH_KEYS;
	}

	public void dumpSession() {
		if (BuildConfig.DEBUG && sessionId != null) {
			// - Dump LICENSE status
			Map<String, String> status = frameworkMediaDrm.queryKeyStatus(sessionId);
			if (!status.isEmpty()) {
				for (String key : status.keySet()) {
					Log.d(TAG, "dumpSession: " + key + "=" + status.get(key));
				}
			}
		}
	}

	/**
	 * Only a Widevine session whose key status has LicenseDurationRemaining can be reported
	 * expired; any other scheme, or a missing key, gives false. Example:
	 * LicenseDurationRemaining=0 with PlaybackDurationRemaining=120 gives true, with
	 * PlaybackDurationRemaining=0 gives false. A non-numeric or absent value reaches the catch and
	 * gives true.
	 */
	public boolean isExpired() {
		// - check if expired. if all key is expire, and specify time limit
		boolean isExpired = false;

		Map<String, String> status = frameworkMediaDrm.queryKeyStatus(sessionId);
		if (!status.isEmpty()) {
			if (uuid.equals(DashDrmConstants.WIDEVINE_UUID) && status.containsKey("LicenseDurationRemaining")) {
				try {
					final long licenseRemaining = Long.parseLong(status.get("LicenseDurationRemaining"));
					if (licenseRemaining > 0) {
						isExpired = false;
					} else if (Long.parseLong(status.get("PlaybackDurationRemaining")) == 0) {
						isExpired = false;
					} else {
						isExpired = true;
					}
				} catch (NumberFormatException e) {
					// 残り期間が読めない場合は期限切れとみなす
					isExpired = true;
				}
			}
		}
		return isExpired;
	}

	/**
	 * Deletes a stored key set by restoring it into a temporary session on a fresh MediaDrm and
	 * then removing it. A null scheme, an empty id or an unsupported scheme returns with nothing
	 * done, and failures during the work are only logged.
	 */
	public static void removeKeys(final UUID drmUuid, final byte[] keySetId) {
		if (drmUuid == null) {
			return;
		}
		if (keySetId == null || keySetId.length == 0) {
			return;
		}

		MediaDrm mediaDrm = null;
		byte[] sessionId = null;
		try {
			mediaDrm = new MediaDrm(drmUuid);
		} catch (UnsupportedSchemeException e) {
			return;
		}
		try {
			sessionId = mediaDrm.openSession();
		} catch (Exception e) {
			// なぜか Exceptionをキャッチする必要がある箇所。
			Log.w(TAG, "Unable to removeKeys: ");
		}
		// A failed open was only logged above, so this check decides whether to go on; the
		// MediaDrm is released before returning.
		if (sessionId == null || sessionId.length == 0) {
			Log.w(TAG, "Unable to open Session for UUID=" + drmUuid);
			mediaDrm.release();
			return;
		}
		try {
			mediaDrm.restoreKeys(sessionId, keySetId);
			mediaDrm.removeKeys(sessionId);
		} catch (Exception e) {
			Log.w(TAG, "Unable to restore/remove keys: " + Util.dumpByteAsHex(keySetId));
		}
		// Reached whether or not restore and remove succeeded, so the temporary session is closed
		// once it was opened, and the temporary MediaDrm released.
		mediaDrm.closeSession(sessionId);
		mediaDrm.release();
	}

	/**
	 * Provisioning calls pass straight through to the framework DRM object.
	 */
	public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
		return frameworkMediaDrm.getProvisionRequest();
	}

	public void provideProvisionResponse(byte[] provisionResponse) throws DeniedByServerException {
		frameworkMediaDrm.provideProvisionResponse(provisionResponse);
	}
}
