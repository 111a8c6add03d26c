/*
 * Callbacks through which Version reports retries, success and fatal setup errors.
 */
package com.jallarix.snk;

public interface VersionBack {
    void onProcess(String status);

    void onComplete(String status);

    void onError(String error);
}
