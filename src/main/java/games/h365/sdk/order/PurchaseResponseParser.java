/*
 * Parses the verification JSON body with Gson into a PurchaseResponse, throwing
 * IllegalArgumentException for empty, non-object or incomplete bodies.
 */
package games.h365.sdk.order;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class PurchaseResponseParser {

    private PurchaseResponseParser() {
    }

    static PurchaseResponse parse(String data) {
        if (data == null || data.trim().isEmpty()) {
            throw new IllegalArgumentException("Purchase verification returned an empty response");
        }

        JsonElement root = new JsonParser().parse(data);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("Purchase verification returned an invalid response");
        }

        JsonObject object = root.getAsJsonObject();
        JsonElement codeElement = object.get("code");
        JsonElement dataElement = object.get("data");
        if (codeElement == null || !codeElement.isJsonPrimitive()) {
            throw new IllegalArgumentException("Purchase verification response is missing code");
        }

        // getAsInt also accepts a numeric string such as "200"; a value that cannot be read as a
        // number throws a RuntimeException, which the caller reports as a failure.
        int code = codeElement.getAsInt();
        // A missing or JSON null message becomes the empty string, so callers never see a null
        // message.
        String message = object.has("message") && !object.get("message").isJsonNull()
                ? object.get("message").getAsString()
                : "";
        // Non-200 responses return early with purchased false, so their data need not be a
        // boolean.
        if (code != 200) {
            return new PurchaseResponse(code, false, message);
        }

        // For code 200, data must be a JSON boolean; the string "true" or the number 1 is
        // rejected.
        if (dataElement == null || !dataElement.isJsonPrimitive()
                || !dataElement.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Purchase verification response is missing boolean data");
        }

        return new PurchaseResponse(code, dataElement.getAsBoolean(), message);
    }
}
