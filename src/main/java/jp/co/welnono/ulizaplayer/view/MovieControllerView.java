/*
 * Builds the whole control layer in code in initView, which must run before any other method
 * touches the child views; after that it is a set of setters the player calls as playback changes.
 * Every button and seek-bar event is forwarded to one MovieControllerViewListener. The visibility
 * of the bars, the overlay and the skip buttons is not set directly but recomputed from several
 * flags, so each setter's result depends on the others as well. System UI flags track whether the
 * navigation bar is hidden, and the listener hears when the user brings it back.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.app.MediaRouteButton;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * The player's controls over the video: the top bar (close, title, web page, cast), the bottom
 * bar (thumbnail preview, seek bar, time, live, speed, subtitle, cardboard and full-screen
 * buttons), the play/pause, skip and replay buttons and the loading progress in the middle, the
 * ad's skip button and remaining time, and the companion ad frame. The overlay given to it dims
 * the video while the controls show.
 */
public class MovieControllerView extends FrameLayout {

    public interface MovieControllerViewListener {
        void onCloseClicked();

        void onStartTrackingTouch(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);

        void onPlayPauseClicked();

        void onSkipForwardButtonClicked();

        void onSkipBackwardButtonClicked();

        void onSkipClicked();

        void onChangeContentSpeed();

        void onChangeSubtitle();

        void onLiveButtonClicked();

        void onFullscreenClicked();

        void onCardBoardViewClicked();

        void onReplayClicked();

        void onOpenWebPageClicked();

        void onShownNavigation();
    }

    /**
     * The seek bar runs from 0 to 1000, so its progress is thousandths of the duration.
     */
    private static final int SEEK_BAR_MAX = 1000;

    /**
     * The click and seek-bar handlers call it without a check, so it must be set before the
     * controls are used; only the system UI callback tolerates null.
     */
    private MovieControllerViewListener mListener;
    /**
     * Dimming view owned by the caller; it is switched between VISIBLE and INVISIBLE, never GONE.
     */
    private View mOverlay;
    private LinearLayout mTopBar;
    private LinearLayout mBottomBar;
    private TextView mTitleView;
    private Button mWebPageButton;
    private MediaRouteButton mCastButton;
    private ImageView mThumbnailView;
    private SeekBar mSeekBar;
    private TextView mTimeLabel;
    private Button mLiveButton;
    private Button mSpeedButton;
    private Button mSubtitleButton;
    private Button mCardBoardViewButton;
    private Button mFullscreenButton;
    private ImageButton mPlayPauseButton;
    private Button mSkipBackwardButton;
    private Button mSkipForwardButton;
    private Button mReplayButton;
    private ProgressBar mProgress;
    private Button mSkipButton;
    private TextView mRemainingTimeView;
    private FrameLayout mCompanionAdFrame;

    /**
     * The bars show only while both this and mControllerAllowed are true.
     */
    private boolean mControllerVisible;
    private boolean mControllerAllowed = true;
    /**
     * The skip-backward and skip-forward visibility the player asks for, further gated by
     * mAllowSkipButton and the remote setting.
     */
    private boolean mSkipButtonsVisible;
    private boolean mAllowSkipButton = true;
    private boolean mIsPanorama;
    /**
     * True while the system navigation is meant to be visible; the system UI callback sets it back
     * to true when the user reveals the bars.
     */
    private boolean mShowNavigation = true;
    /**
     * False until allowHideSystemUi(true) is called, so by default setNavVisibility never hides
     * the system bars.
     */
    private boolean mAllowHideSystemUi;

    public MovieControllerView(Context context) {
        super(context);
    }

    /**
     * Children are added in drawing order, so the centre buttons, the ad skip controls and the
     * companion frame, added last, draw over the bars.
     */
    public void initView() {
        Context context = getContext();
        // 48 dp, the height of the top bar and of the bottom button row, and also the companion
        // ad's top margin.
        int bar = dp(48);

        mTopBar = new LinearLayout(context);
        mTopBar.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTopBar, new LayoutParams(LayoutParams.MATCH_PARENT, bar, Gravity.TOP));
        mTopBar.addView(button(context.getString(R.string.action_close), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCloseClicked();
            }
        }));
        mTitleView = new TextView(context);
        mTitleView.setSingleLine(true);
        mTitleView.setTextColor(Color.WHITE);
        // Weight 1 with zero width lets the title take the space the buttons leave.
        mTopBar.addView(mTitleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mWebPageButton = button(context.getString(R.string.ad_video_controller_jump_ad_web_page), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOpenWebPageClicked();
            }
        });
        mTopBar.addView(mWebPageButton);
        mCastButton = new MediaRouteButton(context);
        mTopBar.addView(mCastButton);

        mBottomBar = new LinearLayout(context);
        mBottomBar.setOrientation(LinearLayout.VERTICAL);
        addView(mBottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mThumbnailView = new ImageView(context);
        // Fixed 160x90 dp slot; updateThumbnail reads this width to centre the preview.
        mBottomBar.addView(mThumbnailView, new LinearLayout.LayoutParams(dp(160), dp(90)));
        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(SEEK_BAR_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mListener.onStopTrackingTouch(seekBar);
            }
        });
        mBottomBar.addView(mSeekBar);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        mBottomBar.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bar));
        mTimeLabel = new TextView(context);
        mTimeLabel.setTextColor(Color.WHITE);
        buttons.addView(mTimeLabel);
        mLiveButton = button(context.getString(R.string.ulizaplayer_timelabel_live), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLiveButtonClicked();
            }
        });
        buttons.addView(mLiveButton);
        // A weighted empty view pushes the speed, subtitle, cardboard and full-screen buttons to
        // the right end.
        buttons.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
        // The speed and subtitle buttons start without text; setSpeedButtonValue and setSubtitle
        // fill it in.
        mSpeedButton = button(null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onChangeContentSpeed();
            }
        });
        buttons.addView(mSpeedButton);
        mSubtitleButton = button(null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onChangeSubtitle();
            }
        });
        buttons.addView(mSubtitleButton);
        mCardBoardViewButton = button(context.getString(R.string.movie_controller_cardboard), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCardBoardViewClicked();
            }
        });
        buttons.addView(mCardBoardViewButton);
        mFullscreenButton = button(context.getString(R.string.movie_controller_fullscreen), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFullscreenClicked();
            }
        });
        buttons.addView(mFullscreenButton);

        // The play/pause button is a direct child, centred by its own layout parameters, so it
        // stays centred when the player moves it to the top of the children.
        mPlayPauseButton = new ImageButton(context);
        mPlayPauseButton.setBackgroundColor(0x80000000);
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPlayPauseClicked();
            }
        });
        addView(mPlayPauseButton, new LayoutParams(dp(64), dp(64), Gravity.CENTER));
        // The label reads the remote step once, here; a 10-second step gives -10s.
        mSkipBackwardButton = button("-" + RemoteEnv.getSkipBackwardSeconds() + "s", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSkipBackwardButtonClicked();
            }
        });
        // Centred like the play/pause button and shifted 112 dp to the left; the forward button
        // mirrors it to the right.
        mSkipBackwardButton.setTranslationX(-dp(112));
        addView(mSkipBackwardButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mSkipForwardButton = button("+" + RemoteEnv.getSkipForwardSeconds() + "s", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSkipForwardButtonClicked();
            }
        });
        mSkipForwardButton.setTranslationX(dp(112));
        addView(mSkipForwardButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mReplayButton = button(context.getString(R.string.movie_controller_replay), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onReplayClicked();
            }
        });
        // Replay and progress are also centred and share the spot with play/pause, so they overlap
        // if shown together.
        addView(mReplayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgress = new ProgressBar(context);
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mSkipButton = button(null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSkipClicked();
            }
        });
        LayoutParams skipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        // Lifted 96 dp off the bottom edge; the remaining-time label sits at the same height on
        // the left.
        skipParams.bottomMargin = dp(96);
        addView(mSkipButton, skipParams);
        mRemainingTimeView = new TextView(context);
        mRemainingTimeView.setTextColor(Color.WHITE);
        mRemainingTimeView.setBackgroundColor(0x80000000);
        LayoutParams remainingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        remainingParams.bottomMargin = dp(96);
        addView(mRemainingTimeView, remainingParams);

        mCompanionAdFrame = new FrameLayout(context);
        LayoutParams companionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Placed just below the top bar, at the right.
        companionParams.topMargin = bar;
        addView(mCompanionAdFrame, companionParams);

        setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The user brought the navigation back while it was hidden.
                if ((visibility & SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && !mShowNavigation) {
                    // A show requested through setNavVisibility has already set mShowNavigation to
                    // true, so only other changes reach the listener.
                    mShowNavigation = true;
                    if (mListener != null) {
                        mListener.onShownNavigation();
                    }
                }
            }
        });
    }

    private Button button(String label, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels, truncating: 48 dp at density 1.5 is 72 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private static int visibility(boolean visible) {
        // Hidden states here use GONE, which frees the space in the rows.
        return visible ? VISIBLE : GONE;
    }

    /** Back to the state before any content: everything but the bars hidden, nothing set. */
    public void reset() {
        mTitleView.setText(null);
        // The web page button stays hidden until toggleWebPageButtonVisibility shows it.
        mWebPageButton.setVisibility(GONE);
        hideThumbnail();
        mSeekBar.setProgress(0);
        // Disabled until content turns it on through enableSeekBar.
        mSeekBar.setEnabled(false);
        mTimeLabel.setText(null);
        mLiveButton.setVisibility(GONE);
        // Clears any halo tint left from live playback.
        toggleHaloToLiveButton(false);
        mSpeedButton.setVisibility(GONE);
        mSubtitleButton.setVisibility(GONE);
        mCardBoardViewButton.setVisibility(GONE);
        mPlayPauseButton.setVisibility(GONE);
        // Back to the play icon.
        togglePlayPauseButtonImage(false);
        // Only the flags are reset here; the skip buttons' visibility follows at the next
        // toggleSkipButtonVisibility or isAllowSkipButton call.
        mSkipButtonsVisible = false;
        mAllowSkipButton = true;
        // Re-enables both skip buttons in case a seek had locked them.
        setDisableSkipButton(false);
        mReplayButton.setVisibility(GONE);
        mProgress.setVisibility(GONE);
        mSkipButton.setVisibility(GONE);
        mRemainingTimeView.setVisibility(GONE);
    }

    public void setListener(MovieControllerViewListener listener) {
        mListener = listener;
    }

    public void setOverlay(View overlay) {
        mOverlay = overlay;
        // Applies the current flags to the new overlay at once; before initView, only the
        // reference is stored.
        updateControllerVisibility();
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitleStyle(boolean landscape, boolean ad) {
        // Larger title in landscape, and the accent colour while an ad plays.
        mTitleView.setTextSize(landscape ? 18 : 14);
        mTitleView.setTextColor(ad ? getResources().getColor(R.color.application_accent) : Color.WHITE);
    }

    public void toggleWebPageButtonVisibility(boolean visible) {
        mWebPageButton.setVisibility(visibility(visible));
    }

    public void setWebPageButtonText(String text) {
        mWebPageButton.setText(text);
    }

    public void setSeekBarColor(boolean ad) {
        int color = getResources().getColor(ad ? R.color.application_accent : R.color.application_theme);
        // SRC_IN tints the progress drawable with the accent colour for ads and the theme colour
        // otherwise.
        mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void enableRemainingTimeView(boolean enabled) {
        mRemainingTimeView.setVisibility(visibility(enabled));
    }

    public void setRemainingTimeViewLabel(String label) {
        mRemainingTimeView.setText(label);
    }

    /** Either label may be null; with both null the time is cleared. */
    public void updateTimeLabel(String current, String total) {
        if (current == null) {
            mTimeLabel.setText(null);
        } else {
            // For example, 01:23 and 10:00 give "01:23 / 10:00"; with no total, only the current
            // time shows.
            mTimeLabel.setText(total == null ? current : current + " / " + total);
        }
    }

    /** The ad's skip button, shown while a skippable ad plays. */
    public void enableSkipButton(boolean enabled) {
        mSkipButton.setVisibility(visibility(enabled));
    }

    public void setSkipViewLabel(String label, boolean canSkipNow) {
        mSkipButton.setText(label);
        // The button stays visible but disabled while canSkipNow is false; the label is set either
        // way.
        mSkipButton.setEnabled(canSkipNow);
    }

    public void focusSkipButton() {
        mSkipButton.requestFocus();
    }

    public boolean isSkipButtonFocused() {
        return mSkipButton.isFocused();
    }

    /** Whether the content allows the skip-backward and skip-forward buttons at all. */
    public void isAllowSkipButton(boolean allow) {
        mAllowSkipButton = allow;
        // Recomputes at once, so the new permission takes effect without another toggle.
        updateSkipButtonsVisibility();
    }

    public void toggleSkipButtonVisibility(boolean visible) {
        mSkipButtonsVisible = visible;
        updateSkipButtonsVisibility();
    }

    /** Locks the skip-backward and skip-forward buttons, as while a seek runs. */
    public void setDisableSkipButton(boolean disable) {
        // Only the enabled state changes; visibility is left to updateSkipButtonsVisibility.
        mSkipBackwardButton.setEnabled(!disable);
        mSkipForwardButton.setEnabled(!disable);
    }

    private void updateSkipButtonsVisibility() {
        // All three must hold, and the remote setting is read again on each update.
        boolean visible = mSkipButtonsVisible && mAllowSkipButton && RemoteEnv.allowSeekWithButton(getContext());
        // Each button also needs a positive step: with back 10 s and forward 0 s, only the
        // backward button appears.
        mSkipBackwardButton.setVisibility(visibility(visible && RemoteEnv.getSkipBackwardSeconds() > 0));
        mSkipForwardButton.setVisibility(visibility(visible && RemoteEnv.getSkipForwardSeconds() > 0));
    }

    public void enableSeekBar(boolean enabled) {
        mSeekBar.setEnabled(enabled);
    }

    public void setSeekBarProgress(int position, int duration) {
        // Long arithmetic avoids int overflow: position 3,000,000 and duration 6,000,000 give
        // 3,000,000,000 before dividing, then 500. A duration of 0 or less yields 0.
        mSeekBar.setProgress(duration > 0 ? (int) ((long) position * SEEK_BAR_MAX / duration) : 0);
    }

    public void toggleLiveButton(boolean visible) {
        mLiveButton.setVisibility(visibility(visible));
    }

    /** The halo tells that the playback is behind the live edge. */
    public void toggleHaloToLiveButton(boolean halo) {
        if (!halo) {
            // Clearing the filter removes the tint set below.
            mLiveButton.getBackground().clearColorFilter();
            return;
        }
        int color;
        try {
            // Long.decode accepts hex such as 0xFFFF0000. Parsing as a long lets colours with the
            // top bit set fit, and intValue keeps the low 32 bits as the ARGB int, here -65536,
            // opaque red.
            color = Long.decode(RemoteEnv.getHaloColor()).intValue();
        } catch (NumberFormatException e) {
            // An unparsable halo colour falls back to the default one.
            color = Long.decode(RemoteEnv.getDefaultHaloColor()).intValue();
        }
        // mutate gives this button its own drawable state, so the filter doesn't tint other views
        // that share the same background.
        mLiveButton.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void toggleSpeedButtonVisibility(boolean visible) {
        mSpeedButton.setVisibility(visibility(visible));
    }

    public void setSpeedButtonValue(double speed) {
        // Plain concatenation of the double: 1.5 shows 1.5x, and 1.0 shows 1.0x.
        mSpeedButton.setText(speed + "x");
    }

    public void setSubtitle(String title) {
        mSubtitleButton.setText(title);
    }

    public void toggleSubtitleButtonVisibility(boolean visible) {
        mSubtitleButton.setVisibility(visibility(visible));
    }

    public void toggleCardBoardViewButtonVisibility(boolean visible) {
        mCardBoardViewButton.setVisibility(visibility(visible));
    }

    /** A 360° video isn't dimmed, so it can be looked around while the controls show. */
    public void setIsPanorama(boolean isPanorama) {
        mIsPanorama = isPanorama;
        // Recomputes so the overlay hides or returns at once.
        updateControllerVisibility();
    }

    public void toggleFullscreenButtonVisibility(boolean visible) {
        mFullscreenButton.setVisibility(visibility(visible));
    }

    public void toggleFullscreenButtonImage(boolean expanded) {
        // Sets the text, not an image, to the exit or enter label.
        mFullscreenButton.setText(expanded ? R.string.movie_controller_fullscreen_exit : R.string.movie_controller_fullscreen);
    }

    public void togglePlayPauseButtonImage(boolean playing) {
        mPlayPauseButton.setImageResource(playing ? R.drawable.movie_controller_pause : R.drawable.movie_controller_play);
    }

    public void togglePlayPauseButtonVisibility(boolean visible) {
        mPlayPauseButton.setVisibility(visibility(visible));
    }

    public ImageButton getPlayPauseButton() {
        return mPlayPauseButton;
    }

    public void toggleReplayButtonVisibility(boolean visible) {
        mReplayButton.setVisibility(visibility(visible));
    }

    public void toggleProgressVisibility(boolean visible) {
        mProgress.setVisibility(visibility(visible));
    }

    public boolean isProgressVisible() {
        return mProgress.getVisibility() == VISIBLE;
    }

    /** Shows or hides the bars and the overlay. */
    public void toggleControllerVisibility(boolean visible) {
        mControllerVisible = visible;
        updateControllerVisibility();
    }

    /** Whether the bars may show at all. */
    public void setControllerVisibility(boolean allowed) {
        mControllerAllowed = allowed;
        updateControllerVisibility();
    }

    public void toggleBottomBarVisibility(boolean visible) {
        // Takes effect only while the bars are shown and allowed; the next
        // updateControllerVisibility sets the bottom bar to match the top bar again.
        mBottomBar.setVisibility(visibility(visible && mControllerVisible && mControllerAllowed));
    }

    private void updateControllerVisibility() {
        // Reached from setOverlay or the flag setters before initView has built the bars.
        if (mTopBar == null) {
            return;
        }
        boolean bars = mControllerVisible && mControllerAllowed;
        mTopBar.setVisibility(visibility(bars));
        mBottomBar.setVisibility(visibility(bars));
        if (mOverlay != null) {
            // The overlay follows only mControllerVisible and mIsPanorama, not mControllerAllowed,
            // so it can dim the video while the bars stay hidden; INVISIBLE keeps its layout
            // space.
            mOverlay.setVisibility(mControllerVisible && !mIsPanorama ? VISIBLE : INVISIBLE);
        }
    }

    /** Shows the preview above the seek bar at the given fraction of its width. */
    public void updateThumbnail(Bitmap bitmap, float position) {
        if (bitmap == null) {
            // A null bitmap hides the preview instead of showing an empty slot.
            hideThumbnail();
            return;
        }
        mThumbnailView.setImageBitmap(bitmap);
        mThumbnailView.setVisibility(VISIBLE);
        // The layout width, that is 160 dp in pixels, not a measured width.
        int width = mThumbnailView.getLayoutParams().width;
        // Centres the preview on the seek-bar point: a 1000 px seek bar, position 0.5 and a 320 px
        // preview give x = 340; at position 0, x is -160.
        float x = mSeekBar.getWidth() * position - width / 2f;
        // Clamped between 0 and the bottom bar's width minus the preview width, keeping the whole
        // preview inside the bar.
        mThumbnailView.setTranslationX(Math.max(0, Math.min(x, mBottomBar.getWidth() - width)));
    }

    public void hideThumbnail() {
        // INVISIBLE keeps the 90 dp slot, so the seek bar doesn't jump when the preview appears.
        mThumbnailView.setVisibility(INVISIBLE);
        mThumbnailView.setImageBitmap(null);
    }

    public void setNavVisibility(boolean visible) {
        // Forced to true when hiding is not allowed, so the system bars stay visible.
        mShowNavigation = visible || !mAllowHideSystemUi;
        // Hiding sets the hide-navigation, fullscreen and low-profile flags together; showing
        // clears all flags.
        setSystemUiVisibility(mShowNavigation ? SYSTEM_UI_FLAG_VISIBLE
                : SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public boolean isShowNavigation() {
        // Reflects the last request or user reveal, not a fresh query of the system flags.
        return mShowNavigation;
    }

    /** Without it, the navigation and status bars always show. */
    public void allowHideSystemUi(boolean allow) {
        mAllowHideSystemUi = allow;
        if (!allow) {
            // Turning the permission off also shows the system bars at once.
            setNavVisibility(true);
        }
    }

    public void toggleCompanionAdFrameVisibility(boolean visible) {
        mCompanionAdFrame.setVisibility(visibility(visible));
    }

    public void setCompanionAd(View view, int width, int height) {
        // Only one companion ad at a time: the previous view is removed first.
        mCompanionAdFrame.removeAllViews();
        mCompanionAdFrame.addView(view, new LayoutParams(width, height));
    }

    public void removeViewsFromCompanionAdFrame() {
        mCompanionAdFrame.removeAllViews();
    }

    public MediaRouteButton getCastButton() {
        // No selector or listener is set on it in this class.
        return mCastButton;
    }
}
