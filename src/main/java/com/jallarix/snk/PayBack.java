/*
 * Notifies a successful payment, with no payload.
 */
package com.jallarix.snk;

public interface PayBack {
    void success();
}
