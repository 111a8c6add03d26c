/*
 * Callbacks for initialization success, failure, and an account switch.
 */
package com.jallarix.snk;

public interface InitBack {
    void success();
    void faild();
    void onSwitchSccount();
}
