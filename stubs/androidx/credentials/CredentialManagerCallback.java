// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);
    void onError(E e);
}
