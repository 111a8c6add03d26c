/*
 * Outcome of an h365 login: a token with a new-user flag, or a failure reason.
 */
package games.h365.sdk;

public interface LoginCallback {
    void onSuccess(String token, boolean createdUser);

    void onFailure(String reason);
}
