/*
 * Asks the platform whether a user's order for an item was purchased and turns the HTTP outcome
 * into callback calls: onFailure with a message, or onSuccess with the purchased flag. Checks run
 * in order: missing result, transport exception, non-2xx status, then the parsed body's code. Any
 * RuntimeException from parsing, including the parser's IllegalArgumentExceptions, becomes a
 * failure carrying its message.
 */
package games.h365.sdk.order;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.PurchaseVerificationCallback;
import games.h365.sdk.api.PlatformAPI;

public class PurchaseProvider {

    public void checkPurchase(String userId, String orderId, int purchaseType, String appId,
            String itemId, final PurchaseVerificationCallback callback) {
        PlatformAPI.queryOrder(userId, orderId, purchaseType, appId, itemId,
                new HttpCallback() {
                    @Override
                    public void onCallback(HttpResult ret) {
                        if (ret == null) {
                            callback.onFailure("Purchase verification returned no result");
                            return;
                        }

                        // An empty exception string counts as no error, so checking moves on to
                        // the status code.
                        if (ret.exception != null && !ret.exception.isEmpty()) {
                            callback.onFailure(ret.exception);
                            return;
                        }

                        // Any status from 200 to 299 passes; a 404, for example, reports "failed
                        // with HTTP 404".
                        if (ret.statusCode < 200 || ret.statusCode >= 300) {
                            callback.onFailure("Purchase verification failed with HTTP "
                                    + ret.statusCode);
                            return;
                        }

                        try {
                            PurchaseResponse response = PurchaseResponseParser.parse(ret.data);
                            // The parser never leaves message null. An empty message is replaced
                            // by a generated one, so code 500 with no message reports "failed with
                            // code 500".
                            if (response.code != 200) {
                                String message = response.message.isEmpty()
                                        ? "Purchase verification failed with code "
                                                + response.code
                                        : response.message;
                                callback.onFailure(message);
                                return;
                            }
                            callback.onSuccess(response.purchased);
                        } catch (RuntimeException e) {
                            String message = e.getMessage() == null
                                    ? "Unable to parse purchase verification response"
                                    : e.getMessage();
                            callback.onFailure(message);
                        }
                    }
                });
    }
}
