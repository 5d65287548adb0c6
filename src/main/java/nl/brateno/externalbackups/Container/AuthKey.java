package nl.brateno.externalbackups.Container;

/**
 * Holds the Dropbox authentication key; Main drops it when the plugin is disabled.
 */
public class AuthKey {
}
