// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) { super(message); }
}
