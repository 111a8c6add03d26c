/*
 * Mutable login result record; the shown login flow fills only suc, userID, sdkUserID and token.
 */
package com.jallarix.snk;

public class AuthResult {
    public boolean suc;
    public String AdId;
    public long userID;
    public String sdkUserID;

    public long loginTime;
    public String username;
    public String sdkUsername;
    public String extension;

    public String UUID;
    public String token;
}
