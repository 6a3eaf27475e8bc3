/*
 * Builds its view in code: a vertical LinearLayout with a hidden, horizontally centered companion
 * frame on top and a WebView below that fills the rest. A caller fetches the frame with
 * getCompanionAdView to place the ad in it, then calls showCompanion to size and reveal it. Before
 * onCreateView runs, the frame is null, so getCompanionAdView returns null and showCompanion does
 * nothing.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * The page under the player in the inline layout: the web page of the "_url" argument, with the
 * frame that an IMA companion ad is shown in above it.
 */
public class MoviePlayerExternalViewFragment extends Fragment {

    private static final String TAG = MoviePlayerExternalViewFragment.class.getSimpleName();

    private FrameLayout mCompanionAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mCompanionAdView = new FrameLayout(getContext());
        mCompanionAdView.setVisibility(View.GONE);
        LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        companionParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(mCompanionAdView, companionParams);

        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 gives the WebView all the height the companion frame leaves,
        // which is all of it while the frame is GONE.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The fragment must be created with arguments holding "_url", because getArguments returns
        // null when none were set.
        String url = getArguments().getString("_url");
        Log.enter(TAG, "onCreateView", "url=" + url);
        webView.loadUrl(url);
        return layout;
    }

    public ViewGroup getCompanionAdView() {
        return mCompanionAdView;
    }

    /** Shows the companion frame at the companion's size, in dp. */
    public void showCompanion(int width, int height) {
        if (mCompanionAdView == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // This reuses the LinearLayout.LayoutParams set in onCreateView, so the horizontal
        // centering is kept.
        ViewGroup.LayoutParams params = mCompanionAdView.getLayoutParams();
        // The sizes are converted from dp to pixels and truncated. For example, 300 x 250 dp at
        // density 2.0 gives 600 x 500 px.
        params.width = (int) (width * density);
        params.height = (int) (height * density);
        mCompanionAdView.setLayoutParams(params);
        mCompanionAdView.setVisibility(View.VISIBLE);
    }
}
