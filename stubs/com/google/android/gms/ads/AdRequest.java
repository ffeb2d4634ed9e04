// Stand-in for Google's ad SDK, which the registries here do not serve: a request that
// carries nothing. Only the members that Memory calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
