/*
 * Immutable result of parsing a verification body: its code, purchased flag and message.
 */
package games.h365.sdk.order;

final class PurchaseResponse {

    final int code;
    final boolean purchased;
    final String message;

    PurchaseResponse(int code, boolean purchased, String message) {
        this.code = code;
        this.purchased = purchased;
        this.message = message;
    }
}
