/*
 * Receives the HttpResult of an h365 HTTP request.
 */
package games.h365.sdk;

public interface HttpCallback {
    void onCallback(HttpResult result);
}
