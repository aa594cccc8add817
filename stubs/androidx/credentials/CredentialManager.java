// Stand-in for the sign-in service's client (androidx.credentials), not the real library: this device
// has no signed-in account, so every request ends in NoCredentialException unless a test hands it one.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public class CredentialManager {
    public static final Factory Companion = new Factory();
    private static Credential account = null;

    public static class Factory {
        public CredentialManager create(Context context) { return new CredentialManager(); }
    }

    /** Tests only: the credential that the device's account hands out from now on (null: none). */
    public static void signInForTest(Credential credential) { account = credential; }

    /**
     * Unlike the real manager, this ignores the request, context and cancel signal and answers
     * only from the credential set by signInForTest.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final Credential c = account;
        executor.execute(new Runnable() { public void run() {
            if (c == null) callback.onError(new NoCredentialException("no account on this device"));
            else callback.onResult(new GetCredentialResponse(c));
        }});
    }
}
