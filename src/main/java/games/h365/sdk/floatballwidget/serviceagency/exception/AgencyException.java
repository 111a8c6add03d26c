/*
 * Unchecked exception carrying only a message; ReflectUtil throws it when a constructor fails.
 */
package games.h365.sdk.floatballwidget.serviceagency.exception;

public class AgencyException extends RuntimeException {
    public AgencyException(String message) {
        super(message);
    }
}
