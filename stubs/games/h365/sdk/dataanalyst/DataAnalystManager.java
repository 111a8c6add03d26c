package games.h365.sdk.dataanalyst;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the h365 SDK's analytics: events are recorded in the log, nothing is sent.
 */
public class DataAnalystManager {
    private static final String TAG = "DataAnalystManager";
    private final Map<String, String> configData = new LinkedHashMap<>();

    public DataAnalystManager(String appId) {
        configData.put("appId", appId);
    }

    public Object getDataAnalystConfigData() {
        return configData;
    }

    public void initiatedCheckoutEvent(String itemId, String itemName, double price,
            String currency, int quantity) {
        Log.i(TAG, "initiatedCheckout:" + itemId + " " + itemName + " " + price + " " + currency
                + " x" + quantity);
    }

    public void loginEvent() {
        Log.i(TAG, "login");
    }

    public void completedRegistrationEvent() {
        Log.i(TAG, "completedRegistration");
    }

    public void levelAchievedEvent(int level, int score) {
        Log.i(TAG, "levelAchieved:" + level + " " + score);
    }
}
