package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

/**
 * STAND-IN of the Google Cast framework: the overlay that introduces the cast button. It shows
 * nothing and is dismissed at once.
 */
public interface IntroductoryOverlay {

    void show();

    interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    class Builder {
        private OnOverlayDismissedListener mListener;

        public Builder(Activity activity, MenuItem menuItem) {
        }

        /**
         * Color, title, button text and setSingleTime are all ignored here.
         */
        public Builder setOverlayColor(int colorRes) {
            return this;
        }

        public Builder setTitleText(int stringRes) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setButtonText(int stringRes) {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            mListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            final OnOverlayDismissedListener listener = mListener;
            return new IntroductoryOverlay() {
                @Override
                public void show() {
                    // Runs synchronously on every call, with no single-time limit.
                    if (listener != null) {
                        listener.onOverlayDismissed();
                    }
                }
            };
        }
    }
}
