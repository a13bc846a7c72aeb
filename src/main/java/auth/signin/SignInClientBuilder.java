/*
 * Builder through which the Google API client framework creates the sign-in client. buildClient
 * treats the options object as GoogleSignInOptions and passes it with the context, looper,
 * settings and connection listeners into a new SignInServiceClient; getImpliedScopes reports the
 * scopes those same options carry.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

import signinclient.SignInServiceClient;

/**
 * 客户端创建器：使用给定的配置创建 {@link SignInServiceClient} 客户端。
 */
final class SignInClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context,
                                        Looper looper,
                                        ClientSettings clientSettings,
                                        Object options,
                                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // The cast throws ClassCastException if options is of any other type; a null value passes
        // through to the client unchanged.
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        return new SignInServiceClient(context, looper, clientSettings, googleSignInOptions, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final List getImpliedScopes(Object options) {
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        // Null options yield an immutable empty list; otherwise the list returned by o1() is
        // passed straight back.
        return googleSignInOptions == null ? Collections.emptyList() : googleSignInOptions.o1();
    }
}
