/*
 * Names the two answer formats, JSON and XML, and holds no parsing of its own.
 */
package app.chooser;

/** Format of the update channel's answer. */
public enum ChooserMode {
    JSON,
    XML
}
