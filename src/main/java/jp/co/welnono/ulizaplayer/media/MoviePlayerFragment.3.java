package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ExoPlaybackException;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.loader.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

/**
 * Fragment that drives one player. It reacts to player state, turns player, playlist and rights
 * failures into fallbacks or alerts, and loads the playlist and seek thumbnails.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private AdManagerInterface mAdManager;
    private AudioFocusHelper mAudioFocusHelper;
    private MoviePlayerAsset mContentVideoAsset;
    private ContentVideoTracker mContentVideoTracker;
    private Context mContext;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private Handler mHandler;
    private MediaAnalyticsAdapter mMediaAnalytics;
    private MovieControllerView mMovieControllerView;
    private MoviePlayerParam mMoviePlayerParam;
    private MoviePlayerInterface mPlayer;
    private SubtitleHandler mSubtitleHandler;
    private MovieSurfaceContainer mSurfaceContainer;
    private SurfaceHolder mSurfaceHolder;

    private boolean mIsMovieControllerVisible = false;
    private MovieThumbnailData mMovieThumbnailData = null;
    private boolean mHorizontalVideo = false;

    private int mPlayListIndex = 0;
    private VariantPlaylist mPlayList = null;
    private boolean mShouldAutoPlay = true;

    private PlayerStateChangedListenerHelper mPlayerStateChangedListener
            = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onVideoSizeChanged", "");
            Point p = player.getVideoSize();
            if (p != null) {
                mSurfaceContainer.setVideoSize(p.x, p.y);
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.setFixedSize(p.x, p.y);
                }

                // The content asset keeps its own size. It is zeroed when no player exists, and
                // while an ad plays the ad's size is not copied into it.
                if (mContentVideoAsset == null || mPlayer == null) {
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {

            Log.enter(TAG, "onBufferingStarted", "");
            toggleProgressDialog(true);
        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingCompleted", "");
            // The progress dialog is hidden only once playing or paused, so it stays up through
            // preparation.
            if(isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekStarted", "");
            IPlayerStateChangedListener.SeekOperation positions;
            int position;
            int from;

            // -1 is passed on when the state info holds no SeekOperation.
            position = -1;
            from = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                positions = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                if(BuildConfig.DEBUG)Log.d(TAG, positions.toString());
                position = positions.to;
                from = positions.from;
            }
            if(isPlayingContentVideo()) {
                if (mMediaAnalytics != null) {
                    mMediaAnalytics.handleSeekStart(from);
                }
            }
            if(mAdManager != null) {
                // The ad manager gets phase 1 at seek start and phase 2 (below) at completion,
                // with the same target position.
                mAdManager.seekContent(position, 1);
            }
            toggleProgressDialog(true);
            // The skip button is locked for the whole seek and is unlocked in onSeekCompleted.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekCompleted", "");
            IPlayerStateChangedListener.SeekOperation seekOp;
            int position;
            int from;

            position = -1;
            from = -1;
            if (playerStateInfo.obj != null && playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                if (BuildConfig.DEBUG) Log.d(TAG, "onSeekCompleted: SeekOperation=" + seekOp);
                position = seekOp.to;
                from = seekOp.from;

                // A seek that has not finished returns here, so the skip button stays disabled,
                // and neither analytics nor the ad manager gets the end event. The dialog is
                // dropped only when the player reports state 4.
                if(!seekOp.seekDone) {
                    if(mPlayer.getCurrentState() == 4)
                        toggleProgressDialog(false);
                    return;
                }
            }
            if(isPlayingContentVideo()) {
                if (mMediaAnalytics != null) {
                    Log.d("Akamai", "call handleSeekEnd");
                    mMediaAnalytics.handleSeekEnd(position);
                }
            }

            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            updateProgress();
            if (isMovieControllerVisible()) {
                // The controller hides 4000 ms after a completed seek, but only if it is visible
                // now.
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                mSubtitleHandler.refresh();
            }

            if(mAdManager != null) {
                mAdManager.seekContent(position, 2);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {

            Log.enter(TAG, "onPrepared", "");
            toggleProgressDialog(false);
            setSurfaceViewVisibility(true);
            // This flag is only ever set to true here, never cleared.
            if (isHorizontalVideo()) {
                mHorizontalVideo = true;
            }

            if (mPlayer != null) {
                setupViewController(mPlayer.getAsset());
                mMovieControllerView.setDisableSkipButton(false);
                // With auto-play off, the prepared player is paused instead of started.
                if (mShouldAutoPlay) {
                    mPlayer.start();
                } else {
                    mPlayer.pause();
                }

                if (mVideoAccessor.isPlayingAdvertise()) {
                    setOverlayWebViewVisibility(false);
                    showMovieController();
                } else {
                    // Outside ads, the controller is shown only when no overlay web view is up.
                    if(!isShowingOverlayWebView()) {
                        showMovieController();
                    } else {
                        mIsMovieControllerVisible = true;
                        hideMovieController();
                    }
                }
            }
        }

        @Override
        protected void onStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStarted", "");
            // The helper is created on first start and reused after that.
            if (mAudioFocusHelper == null) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }

            mAudioFocusHelper.requestAudioFocus();
            // Without audio focus, playback is not allowed. The background controller is turned
            // off first, then the player is released and alert 12005 is shown.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if(allowBackgroundFunc()){
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005)
                        .build();
                performErrorAction(alertViewParam);
            } else {
                // The focus-change listener is attached only after focus is granted.
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
                if (mSubtitleHandler != null) {
                    mSubtitleHandler.startWhenReady();
                }
            }
        }

        @Override
        protected void onPaused(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPaused", "");
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStateChanged", "info=" + playerStateInfo);
            super.onStateChanged(player, playerStateInfo);

            // State changes are also passed to the host activity when it implements the listener.
            if (getActivity() instanceof IPlayerStateChangedListener) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(player, playerStateInfo);
            }
        }

    };

    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener
            = new MoviePlayerInterface.ErrorListener() {
        @Override
        public void onError(MoviePlayerInterface player, Exception e) {
            Log.enter(TAG, "onError", "");
            // MediaPlayerErrorException carries what/extra codes and goes through the SSL fallback
            // path. Every other exception goes through the ad and live-window paths.
            if (e instanceof MediaPlayerErrorException) {
                MediaPlayerErrorException error = (MediaPlayerErrorException) e;
                onMediaPlayerError(player, error.what, error.extra);
            } else {
                Log.d(TAG, "Playback failed with exception", e);
                if(allowBackgroundFunc()){
                    toggleBackgroundController(false);
                }
                // An ad that fails before it has played once gives no alert. The player is
                // dropped, the content asset becomes current and ads are queried again.
                if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) {
                    releasePlayer();

                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    queryAd();
                } else {
                    releasePlayer();
                    toggleProgressDialog(false);
                    // The behind-live-window retry needs an ExoPlaybackException and a non-null
                    // current asset. Any other exception shows alert 12003 with the mapped detail
                    // code.
                    if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {
                        Log.w(TAG, "Behind live Window, try fallback");
                        toggleProgressDialog(true);
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                        mHandler.sendEmptyMessage(3);
                    } else {
                        ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, e);
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(errorStatus.code)
                                .setDetailMessage(errorStatus.message)
                                .build();
                        performErrorAction(alertViewParam);
                    }
                }
            }
        }

        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset) {
            return e != null && asset != null && e instanceof ExoPlaybackException
                    && isBehindLiveWindow((ExoPlaybackException) e);
        }

        private void onMediaPlayerError(MoviePlayerInterface player, int what, int extra) {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);
            boolean tryFallback = false;
            // The fallback is tried only for the content asset, only when its path is over SSL,
            // and only if it has never played once. Ads and replays go straight to the alert.
            if (mContentVideoAsset != null && player != null && player.getAsset() == mContentVideoAsset) {
                if (UriUtils.isUrlOverSsl(mContentVideoAsset.getPath()) && !mContentVideoAsset.isPlayedOnce()) {
                    tryFallback = true;
                }
            }

            // The player is released and the dialog cleared before either a retry or an alert.
            releasePlayer();
            toggleProgressDialog(false);
            if (tryFallback) {
                Log.w(TAG, "Failed to playback, try fallback");
                toggleProgressDialog(true);
                // The retry rebuilds the content asset with true, where the live-window retry uses
                // false. Message 3 then restarts playback.
                setupContentVideo(true);
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(3);
            } else {
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12003)
                        .setDetailCode(String.valueOf(extra))
                        .build();
                performErrorAction(alertViewParam);
            }
        }

    };

    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb
            = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>() {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            String playlistUrl = (args != null) ? args.getString("playlist_url") : null;
            return new PlaylistLoader(mContext, playlistUrl);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result loadResult) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");
            // Loader 302 is destroyed on the first result, so the LoaderManager does not deliver
            // the result again.
            getLoaderManager().destroyLoader(302);
            EmbeddedAlertView.Param alertViewParam;
            // A null result is treated as an error whose code is Integer.MIN_VALUE, so it ends in
            // the generic 12006 alert rather than the auth path.
            int playlistError = (loadResult != null) ? loadResult.loaderError : Integer.MIN_VALUE;
            // Loader error 1 is an auth failure. Every other nonzero code shows 12006 with that
            // code as detail.
            if (playlistError == 1) {
                handleAuthFailed(true, 12006);
            } else if (playlistError != 0) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12006)
                        .setDetailCode(String.valueOf(playlistError))
                        .build();
                performErrorAction(alertViewParam);
            } else if (loadResult.playlist == null) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12006)
                        .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                        .setDetailMessage("Playlist is empty")
                        .build();
                performErrorAction(alertViewParam);
            } else {
                mPlayList = loadResult.playlist;
                // Playback begins at the playlist's first index, not at 0. Message 10 then starts
                // initialization with that entry's parameters.
                mPlayListIndex = mPlayList.getFirstIndex();
                mMoviePlayerParam = (MoviePlayerParam) mPlayList.get(mPlayListIndex);
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(10);
            }

        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks() {
        @Override
        public void onLoadCompleted(int loadResult, WvRightsLoader.ErrorCode errorCode) {
            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted", "status=" + loadResult);
            EmbeddedAlertView.ParamBuilder alertViewParamBuilder
                    = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback));

            // Rights results map to alert statuses as follows: -4 gives 12001 with detail 2, -3
            // gives 12000, -2 is an auth failure (12001), and -1 gives 12002 with the error type
            // (0 if none).
            switch (loadResult) {
                case -4:
                    alertViewParamBuilder.setStatus(12001)
                                         .setDetailCode(String.valueOf(2))
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                case -3:
                    alertViewParamBuilder.setStatus(12000)
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                case -2:
                    handleAuthFailed(true, 12001);
                    return;
                case -1:
                    alertViewParamBuilder.setStatus(12002)
                                         .setDetailCode(String.valueOf((errorCode != null) ? errorCode.type : 0))
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                // 0 and 1 need no action.
                case 0:
                case 1:
                    return;
                // 2 starts initialization through message 10.
                case 2:
                    mHandler.sendEmptyMessage(10);
                    return;
                // Unknown codes still show an alert, with the title only and no status.
                default:
                    break;
            }

            performErrorAction(alertViewParamBuilder.build());
        }
    };

    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>
            mThumbnailDownloaderCb =
            new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {

                @Override
                public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int i, Bundle bundle) {
                    // mMoviePlayerParam must already be set when this loader is created, because
                    // its seek preview parameters are read here.
                    return new MovieThumbnailDownloader(mContext,
                            mMoviePlayerParam.getSeekPreviewParams());
                }

                @Override
                public void onLoadFinished(Loader<MovieThumbnailDownloader.Result> loader,
                                           MovieThumbnailDownloader.Result result) {
                    // A result without thumbnail data keeps any data already held. The result
                    // itself is expected to be non-null.
                    if (result.movieThumbnailData != null) {
                        mMovieThumbnailData = result.movieThumbnailData;
                    }
                }

                @Override
                public void onLoaderReset(Loader<MovieThumbnailDownloader.Result> loader) {

                }
            };
}
