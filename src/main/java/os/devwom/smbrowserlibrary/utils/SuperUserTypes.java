/*
 * Kinds of su binary SuperUser recognises; UNKNOWN covers everything else.
 */
package os.devwom.smbrowserlibrary.utils;

enum SuperUserTypes {
	UNKNOWN, CM, SuperSU, KingUser, MIUI;
}
