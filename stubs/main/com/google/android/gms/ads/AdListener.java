// Stand-in for the ads library's AdListener (no registry here serves the ads SDK): the callbacks
// an ad hands its owner, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
