// Stand-in for the sign-in service's client (androidx.credentials), not the real library.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
