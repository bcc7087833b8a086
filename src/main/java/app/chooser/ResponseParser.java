/*
 * Base for turning a channel's answer text into an UpdateInfo, failing with UpdateException.
 */
package app.chooser;

public abstract class ResponseParser {
    public abstract UpdateInfo parse(String data) throws UpdateException;
}
