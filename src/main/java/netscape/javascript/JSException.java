/*
 * Thrown by JSObject methods when the page's JavaScript fails; the message is the script error.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    
    public JSException() {}
    
    public JSException(String message) {
        super(message);
    }
}
