// Stand-in for the sign-in service's client (Google ID), not the real library.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    public static class Builder {
        /**
         * Ignores the server client id, which the real builder keeps.
         */
        public Builder(String serverClientId) {}
        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
    }
}
