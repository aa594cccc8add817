// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
