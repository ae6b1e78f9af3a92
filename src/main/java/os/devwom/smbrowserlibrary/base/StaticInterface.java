package os.devwom.smbrowserlibrary.base;

/**
 * Process-wide holder for the three host-supplied interfaces. They stay null until setInterfaces
 * runs, and clss is visible only inside this package.
 */
public class StaticInterface {
	
	public static StaticInterface$PreferencesInterface pref;
	static StaticInterface$ClassesInterface clss;
	public static StaticInterface$CommandsInterface cmds;
	public static void setInterfaces(StaticInterface$PreferencesInterface prefInterface, StaticInterface$ClassesInterface clssInterface, StaticInterface$CommandsInterface cmdsInterface){
		pref = prefInterface;
		clss = clssInterface;
		cmds = cmdsInterface;
	}
	
}
