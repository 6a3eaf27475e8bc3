/*
 * Builds its view tree in code: a full-size scrim holding a centred panel with a title, a message
 * and a row of two buttons. A caller fills a Param through ParamBuilder and passes it to show
 * along with the button labels. show writes the text, sets which buttons appear, makes the view
 * visible, focuses a button and reports the change. Either button click, or selectPositive, goes
 * through hide, which hides the view and reports that to the listener.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert shown inside the player, over the video: a title, the error's status, detail code and
 * message, and up to two buttons. A button hides the alert before it calls the listener.
 */
public class EmbeddedAlertView extends FrameLayout {

    public interface Listener {
        void onClickPositive();

        void onClickNegative();

        void onChangeVisibility(boolean visible);
    }

    /**
     * Plain holder of the alert's contents; status defaults to 0 and is always shown, while the
     * other fields may be null.
     */
    public static class Param {
        public String title;
        public int status;
        public String detailCode;
        public String detailMessage;

        @Override
        public String toString() {
            return "title=" + title + " status=" + status + " detailCode=" + detailCode + " detailMessage=" + detailMessage;
        }
    }

    public static class ParamBuilder {
        private final Param mParam = new Param();

        public ParamBuilder setTitle(String title) {
            mParam.title = title;
            return this;
        }

        public ParamBuilder setStatus(int status) {
            mParam.status = status;
            return this;
        }

        public ParamBuilder setDetailCode(String detailCode) {
            mParam.detailCode = detailCode;
            return this;
        }

        public ParamBuilder setDetailMessage(String detailMessage) {
            mParam.detailMessage = detailMessage;
            return this;
        }

        /**
         * Returns the builder's own Param, not a copy, so setters called afterwards still change
         * it.
         */
        public Param build() {
            return mParam;
        }
    }

    private final TextView mTitleView;
    private final TextView mMessageView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private Listener mListener;

    public EmbeddedAlertView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Translucent black scrim over the video, with the white panel centred on top.
        setBackgroundColor(0xB0000000);
        // Because the scrim is clickable, it consumes touches, so they don't reach the video or
        // controls beneath while the alert shows.
        setClickable(true);
        // Starts hidden; only show makes it visible.
        setVisibility(GONE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.WHITE);
        // 16 dp in pixels, for example 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.BLACK);
        mTitleView.setTextSize(18);
        panel.addView(mTitleView);
        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.DKGRAY);
        panel.addView(mMessageView);

        LinearLayout buttons = new LinearLayout(context);
        panel.addView(buttons);
        mPositiveButton = new Button(context);
        mPositiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert is hidden first, so onChangeVisibility(false) reaches the listener
                // before onClickPositive.
                hide();
                if (mListener != null) {
                    mListener.onClickPositive();
                }
            }
        });
        buttons.addView(mPositiveButton);
        mNegativeButton = new Button(context);
        mNegativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the positive button.
                hide();
                if (mListener != null) {
                    mListener.onClickNegative();
                }
            }
        });
        buttons.addView(mNegativeButton);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        // Only VISIBLE counts; otherwise the alert is GONE.
        return getVisibility() == VISIBLE;
    }

    /** A null label leaves that button out. */
    public void show(Param param, String positiveLabel, String negativeLabel) {
        mTitleView.setText(param.title);
        // Message example: status 404, detail code E12 and message Not found give "404 (E12)" with
        // Not found on a new line; empty parts are left out.
        StringBuilder message = new StringBuilder(String.valueOf(param.status));
        if (!TextUtils.isEmpty(param.detailCode)) {
            message.append(" (").append(param.detailCode).append(')');
        }
        if (!TextUtils.isEmpty(param.detailMessage)) {
            message.append('\n').append(param.detailMessage);
        }
        mMessageView.setText(message);
        setButton(mPositiveButton, positiveLabel);
        setButton(mNegativeButton, negativeLabel);
        // The view is made visible before focusing, since a hidden view can't take focus. Focus
        // then goes to the positive button when it shows, otherwise to the negative one, so a
        // D-pad can act at once.
        setVisibility(VISIBLE);
        (positiveLabel != null ? mPositiveButton : mNegativeButton).requestFocus();
        // Reported on every show, also when the alert was already visible.
        if (mListener != null) {
            mListener.onChangeVisibility(true);
        }
    }

    /** Presses the positive button, or the only one shown. */
    public void selectPositive() {
        (mPositiveButton.getVisibility() == VISIBLE ? mPositiveButton : mNegativeButton).performClick();
    }

    private static void setButton(Button button, String label) {
        button.setText(label);
        // GONE rather than INVISIBLE, so a missing button takes no room in the row.
        button.setVisibility(label == null ? GONE : VISIBLE);
    }

    private void hide() {
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onChangeVisibility(false);
        }
    }
}
