/*
 * Values handed to the read-only alert's onClick, one per dialog button.
 */
package os.devwom.smbrowserlibrary.base;

/**
 * Answer to the read-only file system alert: BRICK remounts read-write around the operation, SAFE
 * tries it without remounting, CANCEL does nothing.
 */
public enum AutoRW_RO_Manager$AlertResponse {
	BRICK,
	SAFE,
	CANCEL
}
