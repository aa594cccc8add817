// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials;

/**
 * Holds no type or request data, unlike the real option.
 */
public abstract class CredentialOption {
}
