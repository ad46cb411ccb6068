// Stand-in for the ads library's RequestConfiguration (no registry here serves the ads SDK): holds
// the maximum ad content rating, changed through its Builder.
package com.google.android.gms.ads;

public final class RequestConfiguration {

    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private final String maxAdContentRating;

    private RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public Builder toBuilder() {
        // Only the rating is kept; the real class holds more settings.
        return new Builder().setMaxAdContentRating(maxAdContentRating);
    }

    public static final class Builder {

        private String maxAdContentRating;

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
