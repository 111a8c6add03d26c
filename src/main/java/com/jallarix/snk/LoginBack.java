/*
 * Delivers an AuthResult on login success, or an error message on failure.
 */
package com.jallarix.snk;

public interface LoginBack {
    void success(AuthResult result);
    void faild(String error);
}
