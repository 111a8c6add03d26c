/*
 * Holds one purchasable line: id, name, unit price, quantity, image and description, all fixed at
 * construction. imageUrl and description have no getter. unitPrice holds the already converted
 * amount: PlatformTest expects 0.17 for a money value of 12345. No total is stored.
 */
package games.h365.sdk.payment;

/**
 * One item of a payment. Gson writes its fields as they are named here.
 */
public class PaymentItem {
    private String itemId;
    private String itemName;
    private double unitPrice;
    private int quantity;
    private String imageUrl;
    private String description;

    public PaymentItem(String itemId, String itemName, double unitPrice, int quantity,
            String imageUrl, String description) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public int getQuantity() {
        return quantity;
    }
}
