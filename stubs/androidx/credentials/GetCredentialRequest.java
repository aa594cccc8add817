// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials;

public class GetCredentialRequest {
    public static class Builder {
        /**
         * Drops the option, unlike the real builder, which keeps it in the request.
         */
        public Builder addCredentialOption(CredentialOption option) { return this; }
        public GetCredentialRequest build() { return new GetCredentialRequest(); }
    }
}
