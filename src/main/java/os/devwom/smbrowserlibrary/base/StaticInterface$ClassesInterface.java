package os.devwom.smbrowserlibrary.base;

/**
 * Host-supplied browser activity classes, stored in StaticInterface.clss by setInterfaces.
 */
public interface StaticInterface$ClassesInterface{
	public abstract Class getBrowserMainClass();
	public abstract Class getOnlyBrowserClass();
}
