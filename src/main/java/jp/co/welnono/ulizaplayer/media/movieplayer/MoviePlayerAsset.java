/*
 * Holds one content item's fixed settings together with the playback state last recorded from a
 * player, so the state can be carried over when the player is switched. The Builder fills the
 * fixed settings. After that, updateStateFromPlayer is called with the current player to copy its
 * position, state, duration and live flags into the asset. The getters, isPlaybackFinished and
 * canSkip read only these stored fields. mStartPosition is shared by both sides: the builder's
 * value is later replaced by the last non-live position while playing or paused, and is reset to 0
 * on completion.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.graphics.Point;

import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;

/**
 * Playerに表示するコンテンツの状態を保持するクラス。<br>
 * 各種コンテンツの再生状態を記録するのに使用<br>
 * Playerを切り替えても状態を復元できるように、コンテンツの状態をこのクラスで持つ。
 */
public class MoviePlayerAsset {
	protected boolean isPlayListContents;
	protected String mTitle;
	protected MediaType.MediaContentType mContentType = MediaType.MediaContentType.UNKNOWN;            // 再生するコンテンツの種別
	protected String mPath;            // 再生するコンテンツのパス
	protected String mWebPageUrl;        // WebViewで開くURL(Web再生時のみ使用)
	protected int mSkippablePosition;    // 本編などの先頭スキップ後の開始位置 ミリ秒まで 負数 はスキップ不可 0 は冒頭からスキップ可能
	/**
	 * Stays -1 until updateStateFromPlayer sees the player playing or paused and reads the duration
	 * from the player.
	 */
	protected int mDuration = -1;
	protected int mRewindPeriodIfSeekEnd;
	/**
	 * Both start true and are replaced only when the recorded state first crosses from below
	 * STATE_PLAYING to STATE_PLAYING or above.
	 */
	protected boolean mIsLive = true;
	protected boolean mIsDVR = true;
	/**
	 * Becomes true once updateStateFromPlayer sees a path starting with "file:", and nothing here
	 * sets it back to false.
	 */
	protected boolean mIsDownloadContent = false;
	protected boolean mAllowSeekForward;
	protected boolean mAllowSeekRewind;
	/**
	 * Null until setVideoSize supplies a size.
	 */
	protected Point videoSize = null;
	/**
	 * Stays 1.0 unless the builder sets a rate.
	 */
	protected double mPlaybackRate = 1.0;
	protected AppStartParam.PanoramaParam mPanoramaParam = null;

	/**
	 * Instances come from the Builder, which writes these protected fields directly.
	 */
	protected MoviePlayerAsset() {
	}

	public double getPlaybackRate() {
		return mPlaybackRate;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPath() {
		return mPath;
	}

	public String getWebPageUrl() {
		return mWebPageUrl;
	}

	public int getSkippablePosition() {
		return mSkippablePosition;
	}

	/**
	 * Starts at STATE_IDLE and then holds whatever state updateStateFromPlayer last stored.
	 */
	public int getLastPlaybackState() {
		return mLastPlaybackState;
	}

	protected int mLastPlaybackState = MoviePlayerInterface.STATE_IDLE;  // Playerによる最後の再生状態

	/**
	 * Holds the last positive position reported by a player, or whatever
	 * updateLastPlaybackPosition wrote.
	 */
	public int getLastPlaybackPosition() {
		return mLastPlaybackPosition;
	}

	protected int mLastPlaybackPosition = 0;  // 最後にPlayerがコンテンツの状態を記録したposition。Playerの停止を跨いで保存すべき

	public int getStartPosition() {
		return mStartPosition;
	}

	/**
	 * Defaults to 0 when the builder never sets it.
	 */
	protected int mStartPosition;            // コンテンツの再生を開始するポジション。コンテンツ終了後にクリア
	protected boolean mAllowPause;
	protected boolean mAllowSkip;
	/**
	 * Set on the first update that records playing or paused, and never cleared by this class.
	 */
	protected boolean mPlayedOnce = false;    // 最後に再生した時点でPlayedOnceの条件を満たしたか

	public boolean isAllowSeekRewind() {
		return mAllowSeekRewind;
	}

	public boolean isAllowSeekForward() {
		return mAllowSeekForward;
	}

	public boolean isAllowPause() {
		return mAllowPause;
	}

	public boolean isAllowSkip() {
		return mAllowSkip;
	}

	public boolean isPlayedOnce() {
		return mPlayedOnce;
	}

	public boolean isPlayListContents() {
		return isPlayListContents;
	}

	/**
	 * @return 最後に取得したDuration
	 */
	public int getDuration() {
		return mDuration;
	}

	public boolean isLive() {
		return mIsLive;
	}

	public boolean isDVR() {
		return mIsDVR;
	}

	public boolean isDownloadContent() {
		return mIsDownloadContent;
	}

	public int getRewindPeriodIfSeekEnd() {
		return mRewindPeriodIfSeekEnd;
	}

	public AppStartParam.PanoramaParam getPanoramaParam() {
		return mPanoramaParam;
	}

	public Point getVideoSize() {
		return videoSize;
	}

	/**
	 * Playerから状態情報を更新する
	 */
	public void updateStateFromPlayer(MoviePlayerInterface player) {
		// Once STATE_COMPLETED is recorded, a following STATE_PREPARING skips the whole update, so the
		// state stays completed and isPlaybackFinished keeps returning true until some other state
		// arrives.
		int currentPosition = player.getCurrentPosition();
		int playerState = player.getCurrentState();
		// 最終再生間隔の記録つぶれ対策(1/2)
		// 改善前動作：動画再生が正常終了する場合、3->4->1->5(writeHistory)のステートを順次とる
		// exoplayerのリリース処理タイムラグ：ステートが 1->5 に遷移し、その後の getCurrentPos に 0 が返る
		// つまり、最後にリリース処理のみがされて、再生経過時間がクリアされる現象の対策
		if (!(mLastPlaybackState == MoviePlayerInterface.STATE_COMPLETED && playerState == MoviePlayerInterface.STATE_PREPARING)) {
			// write once : 動画の初期状態をPlayerから取得
			if (mLastPlaybackState < MoviePlayerInterface.STATE_PLAYING && MoviePlayerInterface.STATE_PLAYING <= playerState) {
				// Read only on the upward crossing to STATE_PLAYING or above; later player
				// reports do not change these, while the resume check below asks the player each
				// time.
				mIsLive = player.isLive();
				mIsDVR = player.isDVR();
			}
			// 途中でも判別できるように
			if (mPath != null && !mPath.isEmpty()) {
				if (mPath.startsWith("file:")) {
					mIsDownloadContent = true;
				}
			}
			// 再生状態は常に最新を保存
			if (currentPosition > 0) {
				mLastPlaybackPosition = currentPosition;
			}
			// Stored only after the crossing test above, which compares the previous state with
			// the new one. If this ran first, that test would compare the new state with itself
			// and could never re-read the live and DVR flags.
			mLastPlaybackState = playerState;

			// Tests the state just stored. Completion clears the resume point, so the next start
			// begins from 0 rather than from the end.
			if (mLastPlaybackState == MoviePlayerInterface.STATE_COMPLETED) {
				mStartPosition = 0;
			} else if (mLastPlaybackState == MoviePlayerInterface.STATE_PLAYING || mLastPlaybackState == MoviePlayerInterface.STATE_PAUSED) {
				// 一度でも再生を実行しきったかを記録する。途中からでも、完了したかどうかを書くのに使う
				mPlayedOnce = true;

				mDuration = player.getDuration();  // duration : ソース読み込み後に取得できるので、適時更新する
				// 再開時に使う、最後に再生したポジション PlayerとMoviePlayerAssetで共通管理
				if (mLastPlaybackPosition > 0) {
					if (!player.isLive()) {
						// Example: non-live content playing at 42000 ms gives a start position
						// of 42000 for the next resume.
						mStartPosition = mLastPlaybackPosition;  // live再生での最後に再生したポジションは意味がないので記録しない
					}
				}
			}
		}
	}

	/**
	 * Overwrites the stored position as given, including 0 or negative values that
	 * updateStateFromPlayer would ignore.
	 */
	public void updateLastPlaybackPosition(int pos) {
		mLastPlaybackPosition = pos;
	}

	public void setVideoSize(Point size) {
		videoSize = size;
	}

	/**
	 * コンテンツが再生完了したかどうかを確認
	 *
	 * @return trueならコンテンツは再生し終わっている、falseならばコンテンツは再生終了していない
	 */
	public boolean isPlaybackFinished() {
		// Playerが最後に記録した状態が再生終了の場合
		return mLastPlaybackState == MoviePlayerInterface.STATE_COMPLETED;
	}

	/**
	 * A negative skippable position always gives false, and 0 gives true at once; otherwise the
	 * player must have reached that position. Example: with 5000, a player at 4999 gives false and
	 * one at 5000 gives true.
	 */
	public boolean canSkip(final MoviePlayerInterface player) {
		return (mSkippablePosition >= 0) && (mSkippablePosition == 0 || mSkippablePosition <= player.getCurrentPosition());
	}

	public MediaType.MediaContentType getContentType() {
		return mContentType;
	}

	@Override
	public String toString() {
		// Lists the title, path and recorded playback state; permissions, content type and URL are
		// not included.
		return new StringBuilder(getClass().getSimpleName())
				.append("{")
				.append("title=\"").append(mTitle).append("\"")
				.append(", path=").append(mPath)
				.append(", lastPlaybackState=").append(MoviePlayerInterface.Util.stateToString(mLastPlaybackState))
				.append(", lastPlaybackPosition=").append(mLastPlaybackPosition)
				.append(", startPosition=").append(mStartPosition)
				.append(", isLive=").append(mIsLive)
				.append(", isDVR=").append(mIsDVR)
				.append(", duration=").append(mDuration)
				.append("}")
				.toString();
	}

	/**
	 * Every setter writes into the single asset created with the builder, and build returns that
	 * same instance each time, so setters called after build still change an asset already handed
	 * out.
	 */
	public static class Builder {
		private final MoviePlayerAsset newAsset = new MoviePlayerAsset();

		public Builder setTitle(String title) {
			newAsset.mTitle = title;
			return this;
		}

		public Builder setContentType(MediaType.MediaContentType contentType) {
			newAsset.mContentType = contentType;
			return this;
		}

		public Builder setPath(String path) {
			newAsset.mPath = path;
			return this;
		}

		public Builder setWebPageUrl(String webPageUrl) {
			newAsset.mWebPageUrl = webPageUrl;
			return this;
		}

		/**
		 * A negative value makes canSkip always false. 0, also the default when unset, allows
		 * skipping from the start.
		 */
		public Builder setSkippablePosition(int skippablePosition) {
			newAsset.mSkippablePosition = skippablePosition;
			return this;
		}

		/**
		 * Initial resume point; updateStateFromPlayer may later replace it or reset it to 0.
		 */
		public Builder setStartPosition(int startPosition) {
			newAsset.mStartPosition = startPosition;
			return this;
		}

		public Builder setAllowPause(boolean allowPause) {
			newAsset.mAllowPause = allowPause;
			return this;
		}

		public Builder setAllowSeekForward(boolean allowSeekForward) {
			newAsset.mAllowSeekForward = allowSeekForward;
			return this;
		}

		public Builder setAllowSeekRewind(boolean allowRewind) {
			newAsset.mAllowSeekRewind = allowRewind;
			return this;
		}

		public Builder setAllowSkip(boolean allowSkip) {
			newAsset.mAllowSkip = allowSkip;
			return this;
		}

		public Builder setPlaybackRate(double playbackRate) {
			newAsset.mPlaybackRate = playbackRate;
			return this;
		}

		public Builder setIsPlayListContents(boolean isPlayListContents) {
			newAsset.isPlayListContents = isPlayListContents;
			return this;
		}

		public Builder setRewindPeriodIfSeekEnd(int rewindPeriodIfSeekEnd) {
			newAsset.mRewindPeriodIfSeekEnd = rewindPeriodIfSeekEnd;
			return this;
		}

		public Builder setPanoramaParam(AppStartParam.PanoramaParam panoramaParam) {
			newAsset.mPanoramaParam = panoramaParam;
			return this;
		}

		public MoviePlayerAsset build() {
			return newAsset;
		}
	}
}
