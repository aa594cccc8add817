// Stand-in for the sign-in service's client (Google ID), not the real library: reads the id token
// from a credential's data under the key "id_token".
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/**
 * Holds only the id token; the real credential also carries the account's id, names and picture.
 */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "google_id_token";
    public static final Factory Companion = new Factory();
    private final String idToken;

    GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }

    public static class Factory {
        public GoogleIdTokenCredential createFrom(Bundle data) {
            String token = data.getString("id_token");
            if (token == null) throw new IllegalArgumentException("no id token in the credential");
            return new GoogleIdTokenCredential(token);
        }
    }

    public String getIdToken() { return idToken; }
}
