/*
 * Holds one order's id, callback URL, currency and single item, set once in the constructor.
 * Getters expose everything except callbackUrl, which has none. PlatformTest reads the unit price
 * through getItem.
 */
package games.h365.sdk.payment;

/**
 * The payment request body. Gson writes its fields as they are named here.
 */
public class PaymentData {
    private String orderId;
    private String callbackUrl;
    private String currency;
    private PaymentItem item;

    public PaymentData(String orderId, String callbackUrl, String currency, PaymentItem item) {
        this.orderId = orderId;
        this.callbackUrl = callbackUrl;
        this.currency = currency;
        this.item = item;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCurrency() {
        return currency;
    }

    public PaymentItem getItem() {
        return item;
    }
}
