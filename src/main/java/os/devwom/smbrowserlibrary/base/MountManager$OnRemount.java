package os.devwom.smbrowserlibrary.base;

/**
 * Callback receiving the outcome of a remount attempt.
 */
public interface MountManager$OnRemount
{
	/**
	 * This function as an event, provides the new result of applying of the modes of the manager permissions
	 * @param success - True if forcing of forced permissions has been performed positively
	 */
	public abstract void onRemount(boolean success);
}
