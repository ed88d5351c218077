/*
 * Callback of a token refresh: onFinished gets the refreshed registration, and onError gets the
 * failure.
 */
package org.elletor.sso;

public interface SsoRefreshTokenInterface {
    void onFinished(RegisterationData registerationData);

    void onError(Throwable throwable);
}
