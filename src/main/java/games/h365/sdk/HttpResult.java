/*
 * Mutable holder whose public fields callers set and read directly, as PlatformTest does.
 */
package games.h365.sdk;

/**
 * Result of an h365 HTTP call: the status code and body, or the exception text when no answer came.
 */
public class HttpResult {
    public int statusCode;
    public String data;
    public String exception;
}
