/*
 * Exception carrying a numeric failure code, readable through getCode and also built into the
 * message, for example "update check failed: 3".
 */
package app.chooser;

public class UpdateException extends Exception {
    /** 3: the answer could not be read or parsed. */
    private final int code;

    public UpdateException(int code) {
        super("update check failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
