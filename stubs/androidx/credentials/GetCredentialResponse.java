// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) { this.credential = credential; }

    public Credential getCredential() { return credential; }
}
