/*
 * Lets SdkBridge return boolean, integer or string results to its caller.
 */
package com.jallarix.snk;

public interface SdkCallback {
    void BoolCallback(boolean arg);
    void IntCallback(int arg);
    void StringCallback(String arg);
}
