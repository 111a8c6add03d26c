/*
 * Outcome of checking a purchase: whether it was bought, or a failure reason.
 */
package games.h365.sdk;

public interface PurchaseVerificationCallback {
    void onSuccess(boolean purchased);

    void onFailure(String reason);
}
