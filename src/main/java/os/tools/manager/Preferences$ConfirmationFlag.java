/*
 * Only the constant names matter, since Preferences builds keys such as confirmed_HTTP from them.
 */
package os.tools.manager;

/**
 * Questions the user has answered once for good; each is kept as a flag in Preferences.
 */
public enum Preferences$ConfirmationFlag {
	HTTP
}
