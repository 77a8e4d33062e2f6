// Stand-in for the Google consent service (UMP), which can't be had here: no consent form is needed.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
