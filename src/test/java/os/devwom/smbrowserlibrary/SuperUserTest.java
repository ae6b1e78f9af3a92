/*
 * Checks SuperUser's detection on a host without an Android su, expecting the unknown case and a
 * plain root shell.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import os.devwom.smbrowserlibrary.utils.SuperUser;
import os.tools.manager.androidSH;

/** The su in use is told by "su -v"; root shells are started by what it tells. */
@RunWith(RobolectricTestRunner.class)
public class SuperUserTest {
    @Test
    public void anSuThatTellsNoKnownVersionIsUnknownAndStartedPlain() {
        // a Linux su refuses -v (nothing on its output), and a machine without su fails to start it
        assertTrue(SuperUser.getName(), SuperUser.getName().startsWith("UNKNOWN "));
        // The failure to run su -v is kept as the read version, exception text included.
        assertTrue(SuperUser.getReadedVersion().contains("Exception"));
        assertFalse(SuperUser.compatibleSu());
        // With an unknown su, the root shell command is just su with no options.
        assertArrayEquals(new String[]{"su"}, androidSH.getShell(true));
    }
}
