// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) { super(message); }
}
