/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package app.ads;

public class AppRuntimeException extends RuntimeException {
    public AppRuntimeException(String message) {
        super(message);
    }
}
