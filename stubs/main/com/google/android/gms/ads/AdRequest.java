// Stand-in for the ads library's AdRequest (no registry here serves the ads SDK): a plain request
// made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
