/*
 * Renders subtitle cues as one centred text block pinned to the bottom centre of the frame. The
 * constructor sets the default look: white text on a translucent black box, 4dp side padding and
 * 14sp. setCues replaces the text and shows or hides the view. The setters change colour, font and
 * size at any time, and each change also applies to the text already shown.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current cues at the bottom centre of the video, in the colours, font and size it is
 * given.
 */
public class SubtitleLayout extends FrameLayout {

    private static final int DEFAULT_TEXT_SIZE_SP = 14;

    private final TextView mTextView;

    public SubtitleLayout(Context context) {
        super(context);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setBackgroundColor(0x99000000);
        // 4dp is converted to pixels for this screen's density; the top and bottom padding stay 0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        mTextView.setPadding(padding, 0, padding, 0);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP);
        // Hidden until setCues gets at least one cue.
        mTextView.setVisibility(View.GONE);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows these cues, one under the other; none clears the view.
     */
    public void setCues(List<? extends Cue> cues) {
        List<CharSequence> texts = new ArrayList<>();
        if (cues != null) {
            for (Cue cue : cues) {
                texts.add(cue.text);
            }
        }
        // Two cues "Hi" and "Bye" give the two lines "Hi" and "Bye"; null or an empty list gives
        // an empty string, and the view is hidden.
        mTextView.setText(TextUtils.join("\n", texts));
        mTextView.setVisibility(texts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setSubtitleTextColor(String color) {
        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name, and throws
        // IllegalArgumentException on anything else.
        mTextView.setTextColor(Color.parseColor(color));
    }

    public void setSubtitleBgColor(String color) {
        mTextView.setBackgroundColor(Color.parseColor(color));
    }

    public void setSubtitleFont(Typeface typeface) {
        mTextView.setTypeface(typeface);
    }

    public void setSubtitleTextSize(int sp) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
