package com.google.android.gms.cast.framework;

/**
 * STAND-IN of the Google Cast framework: the receiver application to cast to.
 */
public class CastOptions {

    private final String mReceiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        mReceiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return mReceiverApplicationId;
    }

    /**
     * Only the receiver id is kept; the framework's builder takes many further settings.
     */
    public static class Builder {
        private String mReceiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(mReceiverApplicationId);
        }
    }
}
