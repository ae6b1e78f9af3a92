package os.tools.scriptmanager;

import os.tools.main.launcherActivityReal;

/**
 * The launcher: the console, script manager and favorites pages (see launcherActivityReal).
 */
public class launcherActivity extends launcherActivityReal {
}
