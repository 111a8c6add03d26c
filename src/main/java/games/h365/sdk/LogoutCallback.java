/*
 * Outcome of an h365 logout: success, or a failure reason.
 */
package games.h365.sdk;

public interface LogoutCallback {
    void onSuccess();

    void onFailure(String reason);
}
