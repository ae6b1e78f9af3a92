package os.tools.utils;

public class Users {

	static {
		// The native library must be loaded before any of the native methods below are called.
		Exec.ensureLoaded_native_Library();        
	}

	public static native String getuidnam(int i);	// Get name of user of 'uid' 
	public static native String getgidnam(int i); 	// Get name of group of 'gid'
	public static native int getgid(int pid); 		// Get gid for pid

	public static native int se_enabled(int pid);   // Returns >0 if SeLinux is enabled 
}
