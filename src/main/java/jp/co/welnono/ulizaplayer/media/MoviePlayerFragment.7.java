package jp.co.welnono.ulizaplayer.media;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

public class MoviePlayerFragment extends Fragment
    implements CompanionAdSlotInterface {
  protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

  /**
   * The audio focus handler.
   */
  private AudioFocusHelper mAudioFocusHelper;

  /**
   * The media key dispatcher.
   */
  private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

  private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

  private WidevineController mWvCtrl;
  private DashDrmLicenseLoader dashDrmLicenseLoader = null;

  private boolean mWaitingReplay = false;

  private MoviePlayerInterface mPlayer;
  private VrVideoView mVrVideoView = null;
  private MovieSurfaceContainer mSurfaceContainer;
  private MovieControllerView mMovieControllerView;
  private AdManagerInterface mAdManager;
  private SurfaceHolder mSurfaceHolder;

  private MoviePlayerParam mMoviePlayerParam;
  private MoviePlayerAsset mContentVideoAsset;
  private MoviePlayerAsset mCurrentMoviePlayerAsset;

  private Context mContext;
  private Handler mHandler;

  private BroadcastReceiver controlPlayerReceiver;

  private BroadcastReceiver mTrackingFailedReceiver;
  private BroadcastReceiver mCallStateReceiver;
  private BroadcastReceiver mLocaleReceiver;

  private MovieThumbnailData mMovieThumbnailData = null;

  private boolean mPlayerClosing = false;
  private boolean mHorizontalVideo = false;

  private VariantPlaylist mPlayList = null;

  private CastManager mCastManager;
  private MediaAnalyticsAdapter mMediaAnalytics;

  private float currentPlaybackRate = -1;
  private boolean mLastPortraitExpandMode = false;
  private OrientationResetHandler mOrientationResetHandler;

  private SubtitleHandler mSubtitleHandler;

  private boolean mShouldAutoPlay = true;

  private PlayerFragmentCallback mPlayerFragmentCallback;

  private PlayerFragmentControlInterface mPlayerFragmentController;

  protected class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.enter(TAG, "onReceive", "");
      // Shows the background controller again after a locale change, but only while a player
      // exists in the background.
      if (mPlayer != null && allowBackgroundFunc() && isInBackground()) {
        toggleBackgroundController(true);
      }
    }
  }

  /**
   * The pending seek is cancelled before release. mPlayer is nulled so every later null check
   * treats the player as gone. The focus listener is cleared before focus is released.
   */
  private void releasePlayer() {
    if (mMediaKeyDispatcher != null) {
      mMediaKeyDispatcher.cancelPendingSeek();
    }
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
    if (mMovieControllerView != null) {
      mMovieControllerView.reset();
    }

    if (mAudioFocusHelper != null) {
      mAudioFocusHelper.setAudioFocusChangeListener(null);
      mAudioFocusHelper.releaseAudioFocus();
      mAudioFocusHelper = null;
    }

    showMovieController();
  }

  /**
   * The background controller is hidden before the error is shown.
   */
  private void showAlertStoppedPlaybackExternalDisplayDetected() {
    if (allowBackgroundFunc()) {
      toggleBackgroundController(false);
    }
    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
        .setTitle(getString(R.string.playbackerror_title_fail_playback))
        .setStatus(12007)
        .setDetailMessage(
            getString(R.string.playbackerror_desc_not_allowed_external_display))
        .build();
    performErrorAction(alertViewParam);
  }

  /**
   * An unknown external display stops playback if either HDMI or Miracast output is disallowed;
   * known connections are checked only against their own permission.
   */
  private boolean isViolateExternalDisplayConnectivityPolicy() {

    boolean result = false;

    if (mExternalDisplayDetectHandler != null) {

      if (mExternalDisplayDetectHandler.isHdmiConnected() && !RemoteEnv.isAllowScreenMirroringHdmi()) {

        // HDMI接続あり且つHDMI出力許可されていない → StoppedPlayback
        Log.v(TAG, "HDMI Connection detected, stopped playback");
        result = true;

      } else if (mExternalDisplayDetectHandler.isWfdConnected() && !RemoteEnv.isAllowScreenMirroringMiracast()) {

        // Miracast接続あり且つMiracast出力許可されていない → StoppedPlayback
        Log.v(TAG, "WFD Connection detected, stopped playback");
        result = true;

      } else if (mExternalDisplayDetectHandler.isUnknownConnected()
          && (!RemoteEnv.isAllowScreenMirroringMiracast() || !RemoteEnv.isAllowScreenMirroringHdmi())) {

        // 未知の外部ディスプレイ接続あり且つ、（Miracast出力または、HDMI出力が許可されていない）
        // → StoppedPlayback
        Log.v(TAG, "Unknown Device detected, stopped playback");
        result = true;
      }
    }

    return result;
  }

  @Override
  public void onResume() {
    Log.enter(TAG, "onResume", "");
    super.onResume();

    if (getActivity().isFinishing()) {
      return;
    }
    // Queue message 10 only when no player exists, no replay is awaited, none of messages 10, 3 or
    // 2 is already pending, and the player is not closing. This keeps a second start request from
    // being queued on top of one already in flight.
    if (mPlayer == null && !mWaitingReplay && !mHandler.hasMessages(10)
        && !mHandler.hasMessages(3)
        && !mHandler.hasMessages(2)
        && !isPlayerClosing()) {
      mHandler.sendEmptyMessage(10);
    }
    // Returning from background reattaches the surface and hides the background controller.
    if (mPlayer != null && allowBackgroundFunc()) {
      toggleBackgroundController(false);
      mPlayer.setSurfaceHolder(mSurfaceHolder);
      showMovieController();
    }

    if (mSubtitleHandler != null) {
      mSubtitleHandler.startWhenReady();
    }
    if (mAdManager != null && mAdManager.isIMA()) {
      mAdManager.resume();
    }

  }

  @Override
  public void onPause() {
    Log.enter(TAG, "onPause", "");
    super.onPause();

    mShouldAutoPlay = false;
    // A finishing activity is reported as closed. A background transition is reported only when
    // background playback is not allowed.
    if (mMediaAnalytics != null) {
      if (getActivity().isFinishing()) {
        mMediaAnalytics.handleStopByApplicationClosed();
      } else if (!allowBackgroundFunc()) {
        mMediaAnalytics.handleStopByApplicationEnteredBackground();
      }
    }
    // Without background playback the player is released here. releasePlayer nulls mPlayer, so the
    // background block below is skipped.
    if (mPlayer != null && !allowBackgroundFunc()) {
      releasePlayer();
    }
    // Bg再生の場合のみ
    if (mPlayer != null && allowBackgroundFunc()) {
      toggleBackgroundController(true);
      mPlayer.setSurfaceHolder(null);
    }
    if (mSubtitleHandler != null) {
      mSubtitleHandler.pause();
    }
    if (mOrientationResetHandler != null) {
      mOrientationResetHandler.disable();
    }

    if (mAdManager != null && mAdManager.isIMA()) {
      mAdManager.pause();
    }
  }

  @Override
  public void onStop() {
    Log.enter(TAG, "onStop", "");
    super.onStop();
    // Drops every pending handler message, including a queued 10. That is why onResume checks the
    // queue again before posting.
    mHandler.removeCallbacksAndMessages(null);
    // With background playback allowed, the receivers stay registered past onStop and are released
    // in onDestroy instead.
    if (!allowBackgroundFunc()) {
      unRegisterReceiver();

    }
  }

  @Override
  public void onDestroyView() {
    Log.enter(TAG, "onDestroyView", "");
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    Log.enter(TAG, "onDestroy", "");
    super.onDestroy();

    if (mPlayer != null) {
      releasePlayer();
    }
    mExternalDisplayDetectHandler = null;
    mCurrentMoviePlayerAsset = null;
    mContentVideoAsset = null;
    if (mMovieThumbnailData != null) {
      mMovieThumbnailData.release();
      mMovieThumbnailData = null;
    }
    mMediaAnalytics = null;
    if (mOrientationResetHandler != null) {
      mOrientationResetHandler.release();
      mOrientationResetHandler = null;
    }

    // Debug builds rethrow. Other builds log and continue, so the rest of the teardown still runs.
    try {
      if (mWvCtrl != null) {
        mWvCtrl.setListener(null);
        mWvCtrl.release();
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to release due to unknown exception", e);
      if (BuildConfig.DEBUG) {
        throw new RuntimeException("Unexpected state");
      }
    }

    if (mCastManager != null) {
      mCastManager.setCastManagerListener(null);
      mCastManager = null;
    }
    if (dashDrmLicenseLoader != null) {
      dashDrmLicenseLoader.quit();
      dashDrmLicenseLoader = null;
    }
    if (mSubtitleHandler != null) {
      mSubtitleHandler.release();
      mSubtitleHandler = null;
    }

    if (mAdManager != null) {
      if (mAdManager.isIMA()) {
        mAdManager.stopContent();
      }
      mAdManager = null;
    }

    if(mVrVideoView != null) {
      mVrVideoView.setEventListener(null);
      mVrVideoView.pauseRendering();
      mVrVideoView.shutdown();
      mVrVideoView = null;
    }

    // Pending messages are removed before the handler is dropped, so nothing queued runs after
    // destroy.
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }

    if (mAudioFocusHelper != null) {
      mAudioFocusHelper.setAudioFocusChangeListener(null);
      mAudioFocusHelper.releaseAudioFocus();
      mAudioFocusHelper = null;
    }
    // Only background mode still holds the receivers at this point; otherwise onStop already
    // unregistered them.
    if (allowBackgroundFunc()) {
      unRegisterReceiver();
      unregisterBGControllerReceiver();
    }
    // Unregistered in every mode. An IllegalArgumentException from an unregistered receiver is
    // logged and the field is still cleared.
    if (controlPlayerReceiver != null) {
      try {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .unregisterReceiver(controlPlayerReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      controlPlayerReceiver = null;
    }
  }

  @Override
  public void onDetach() {
    Log.enter(TAG, "onDetach", "");
    super.onDetach();
    // Marks the fragment as closing so a later onResume does not queue a new start.
    mPlayerClosing = true;
  }

  /**
   * State 3 is playing and 4 is paused; any other state, or no player, returns false.
   */
  public boolean isPlayInPlayingOrPauseState() {
    if (mPlayer != null) {
      int state = mPlayer.getCurrentState();
      // 3: playing, 4: paused
      return (state == 3
          || state == 4);
    }
    return false;
  }

  /**
   * <p>
   * メディアプレイヤー関連のBroadcastReceiverの登録処理を行います。
   * </p>
   */
  private void registerReceiver() {
    Log.enter(TAG, "registerReceiver");
    if (mContext != null) {
      // The null checks keep a receiver from being registered twice.
      if (mTrackingFailedReceiver == null) {
        mTrackingFailedReceiver = new TrackingFailedReceiver();
        mContext.registerReceiver(mTrackingFailedReceiver,
            new IntentFilter("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED"));
      }
      if (mCallStateReceiver == null) {
        mCallStateReceiver = new CallStateReceiver();
        mContext.registerReceiver(mCallStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
      }
      if (mLocaleReceiver == null) {
        mLocaleReceiver = new LocaleChangeReceiver();
        mContext.registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
      }
      mExternalDisplayDetectHandler.startMonitoring();
    }
  }

  /**
   * <p>
   * メディアプレイヤー関連のBroadcastReceiverの開放処理を行います。
   * </p>
   */
  private void unRegisterReceiver() {
    Log.enter(TAG, "unRegisterReceiver");
    // Each receiver is unregistered independently. A failure on one does not stop the others, and
    // each field is nulled so registerReceiver can register it again.
    if (mTrackingFailedReceiver != null) {
      try {
        mContext.unregisterReceiver(mTrackingFailedReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mTrackingFailedReceiver = null;
    }
    if (mCallStateReceiver != null) {
      try {
        mContext.unregisterReceiver(mCallStateReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mCallStateReceiver = null;
    }
    if (mLocaleReceiver != null) {
      try {
        mContext.unregisterReceiver(mLocaleReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mLocaleReceiver = null;
    }
    if (mExternalDisplayDetectHandler != null) {
      mExternalDisplayDetectHandler.stopMonitoring();
    }
  }

  private void registerBGControllerReceiver() {
    Log.enter(TAG, "registerBGControllerReceiver");
    if (allowBackgroundFunc()) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("action_control_player");
      // With a data scheme set, only intents whose data uses this scheme match the filter.
      filter.addDataScheme("scheme_uliza_bg_controller");
      LocalBroadcastManager.getInstance(mContext.getApplicationContext())
          .registerReceiver(receiverFromBGService, filter);
    }
  }

  private void unregisterBGControllerReceiver() {
    Log.enter(TAG, "unregisterBGControllerReceiver");
    if (allowBackgroundFunc()) {
      toggleBackgroundController(false);
      if (receiverFromBGService != null) {
        try {
          LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver
              (receiverFromBGService);
        } catch (IllegalArgumentException ex) {
          Log.d(TAG, ex.getMessage());
        }
        receiverFromBGService = null;
      }
      BGControllerService.finishBGControllerService(mContext);
    }
  }

  private void skipCurrentMedia() {
    Log.d(TAG, "Enter skipCurrentMedia");
    if (mCurrentMoviePlayerAsset != null) {
      if (mPlayer != null) {
        // Skips only when the asset reports that skipping is possible now; the "adskip" callback
        // fires only after an actual skip.
        if (mCurrentMoviePlayerAsset.canSkip(mPlayer)) {
          mPlayer.skip();
          // スキップのコールバック呼び出し
          if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(this.getJSBuilder("adskip"));
          }
        }
      }
    }
  }

  /**
   * Toggles expansion only when enlargement is allowed for the current content or ad, the player
   * is fullscreen (when a controller exists), the orientation is portrait, the video is horizontal
   * and no seek is running.
   */
  private void togglePlayerPortraitExpand(final MotionEvent e) {
    Log.enter(TAG, "togglePlayerPortraitExpand", "");
    if ((isPlayingContentVideo() && !RemoteEnv.isAvailableEnlargementFunc())
        || (isPlayingAdvertisement() && !RemoteEnv.isAvailableEnlargementFuncAdvertisement())) {
      return;
    }

    if (mPlayerFragmentController != null && !mPlayerFragmentController.isPlayerFullscreenMode()) {
      return;
    }

    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
      return;
    }
    if (!mHorizontalVideo) {
      return;
    }
    if (mPlayer.isSeeking()) {
      return;
    }
    mLastPortraitExpandMode = !mLastPortraitExpandMode;
    if (mLastPortraitExpandMode) {
      Log.d(TAG, "makePlayerPortraitExpand");
      makePlayerPortraitExpand(e);
    } else {
      Log.d(TAG, "resetPlayerPortraitExpand");
      resetPlayerPortraitExpand();
    }
  }

  /**
   * Widens the container to full window height, keeping its aspect ratio, and offsets it
   * horizontally around the touched point. It returns when the container is not laid out (0 size)
   * or already fills the window height.
   */
  private void makePlayerPortraitExpand(final MotionEvent e) {
    if (mSurfaceContainer.getWidth() == 0 || mSurfaceContainer.getHeight() == 0) {
      return;
    }
    final View v = getView();
    if (v != null) {
      int windowWidth = v.getWidth();
      int windowHeight = v.getHeight();
      int conteinerWidth = mSurfaceContainer.getWidth();
      int conteinerHeight = mSurfaceContainer.getHeight();
      if (conteinerHeight == windowHeight) {
        return;
      }
      // Example: window 1080x1920, container 1080x608 gives scale ≈ 3.158 and an expanded width ≈
      // 3410.
      double scale = ((double) windowHeight / (double) conteinerHeight);
      double expandedVideoWidth = (double) conteinerWidth * scale;

      // keep the touched point near the center, without exposing edges beyond the window
      double x = ((double) windowWidth / 2.0) - ((double) e.getX() * scale);
      if (x > 0) {
        x = 0;
      } else if (x + expandedVideoWidth < windowWidth) {
        x = windowWidth - expandedVideoWidth;
      }
      // Adds half the overflow ((3410 - 1080) / 2 ≈ 1165). The margin therefore ranges from +1165
      // to -1165, and is 0 for a centered touch.
      x = x + (0.5 * (expandedVideoWidth - windowWidth));

      // Width and margin are truncated to whole pixels by the int casts.
      setViewRect(mSurfaceContainer, (int) expandedVideoWidth, windowHeight);
      setViewMargin(mSurfaceContainer, (int) x, 0, 0, 0);
    }

  }

  private void resetPlayerPortraitExpand() {
    mLastPortraitExpandMode = false;
    setViewRect(mSurfaceContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setViewMargin(mSurfaceContainer, 0, 0, 0, 0);
  }

  private void setViewRect(View view, int width, int height) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    lp.width = width;
    lp.height = height;
    view.setLayoutParams(lp);
  }

  private void setViewMargin(View view, int left, int top, int right, int bottom) {
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.setMargins(left, top, right, bottom);
    view.setLayoutParams(mlp);
  }

  /**
   * Only source errors qualify. The whole cause chain is searched, because the live-window
   * exception may be wrapped.
   */
  private boolean isBehindLiveWindow(ExoPlaybackException element) {
    if (element.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = element.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  private void toggleProgressDialog(boolean visible) {
    Log.enter(TAG, "toggleProgressDialog", "visible=" + visible);
    if (mMovieControllerView != null) {
      if (visible) {
        mMovieControllerView.toggleReplayButtonVisibility(false);
      }
      mMovieControllerView.toggleProgressVisibility(visible);
      // When the progress indicator hides, the controller is redrawn if it was visible.
      if (!visible && isMovieControllerVisible()) {
        // display playback controller again
        _showMovieController();
      }
    }
  }

  /**
   * Closing is flagged before release so lifecycle callbacks do not restart playback; the activity
   * finishes with result code 2.
   */
  protected void closePlayer() {
    Log.enter(TAG, "stopPlaybackWithUserOperation", "");
    mPlayerClosing = true;
    releasePlayer();
    if (getActivity() != null) {
      getActivity().setResult(2);
      getActivity().finish();
    }
  }

  protected void toggleFullscreen() {
    Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
    mHandler.sendEmptyMessage(4);
  }

  /**
   * False until the container has a size. Also false when the video is taller than wide and the
   * display's aspect exceeds the video's. For example, a 1080x1920 video (0.5625) on a 1920x1080
   * display (1.78) gives false.
   */
  protected boolean isHorizontalVideo() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    double displayAspectRatio = (double) dm.widthPixels / (double) dm.heightPixels;
    double videoAspectRatio =
        (double) mSurfaceContainer.mVideoWidth / (double) mSurfaceContainer.mVideoHeight;
    return (mSurfaceContainer.getHeight() != 0
        && mSurfaceContainer.getWidth() != 0
        && !(mSurfaceContainer.mVideoHeight > mSurfaceContainer.mVideoWidth
        && displayAspectRatio > videoAspectRatio));
  }

  private void setupViewController(MoviePlayerAsset asset) {
    Log.enter(TAG, "setupViewController", "");
    mMovieControllerView.reset();
    mMovieControllerView.setTitle(asset.getTitle());
    // WebPageButton
    mMovieControllerView.toggleWebPageButtonVisibility(!TextUtils.isEmpty(asset.getWebPageUrl()));
    mMovieControllerView.setSeekBarColor(isPlayingLinearAd());
    mMovieControllerView.enableRemainingTimeView(isPlayingLinearAd());
    // Skip広告
    if (asset.getSkippablePosition() < 0) {
      mMovieControllerView.enableSkipButton(false);
    } else {
      mMovieControllerView.enableSkipButton(true);
    }
    // control availability of seek
    if (asset.isAllowSeekForward() && asset.isAllowSeekRewind()) {
      mMovieControllerView.enableSeekBar(true);
    }
    // Hidden first, then shown by one source. Intent parameters take precedence over the playlist,
    // and with them a live stream keeps the button hidden.
    mMovieControllerView.toggleSpeedButtonVisibility(false);
    if (isPlaybackRateAvailableByIntentParams()) {
      if (!mPlayer.isLive()) {
        mMovieControllerView.toggleSpeedButtonVisibility(true);
        mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
      }
    } else if (isPlaybackRateAvailableByPlayList()) {
      mMovieControllerView.toggleSpeedButtonVisibility(true);
      mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
    }

    if (isPanorama()) {
      boolean haveSensor = havingSensorRequiredInPanorama();
      Log.d(TAG, "haveSensor=" + haveSensor);
      mMovieControllerView.toggleCardBoardViewButtonVisibility(haveSensor);
    } else {
      mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
    }
    updateCastButton();
    updateSubtitleButton();
    updateTitleStyle(getResources().getConfiguration().orientation);
  }

  /**
   * Requires accessor, player and params, no advertisement playing, player support for rates, and
   * a non-null rate list.
   */
  private boolean isPlaybackRateAvailableByIntentParams() {
    return (mVideoAccessor != null &&
        mPlayer != null &&
        mMoviePlayerParam != null &&
        !mVideoAccessor.isPlayingAdvertise() &&
        mPlayer.isPlaybackRateAvailable() &&
        mMoviePlayerParam.getPlaybackRates() != null);
  }

  private boolean isPlaybackRateAvailableByPlayList() {
    // A rate list with a single entry offers no choice, so more than one is required.
    return (mPlayList != null && mPlayList.isPlaybackrateList() && mPlayList.size() > 1);
  }

  public void preparePlayer() {
    Log.enter(TAG, "preparePlayer", "");
    // Drops a queued message 3 so the connection test is not started twice.
    mHandler.removeMessages(3);
    testConnection();
  }

}
