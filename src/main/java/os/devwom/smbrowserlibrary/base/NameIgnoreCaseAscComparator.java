/*
 * Orders directories ahead of files, then by name ignoring case, so "apple" precedes "Zip" and
 * names differing only in case compare equal.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class NameIgnoreCaseAscComparator implements Comparator<SMBFileroot> {
    @Override
    public int compare(SMBFileroot f1, SMBFileroot f2) {
        boolean dir1 = f1.isDirectory();
        boolean dir2 = f2.isDirectory();
        int result;
        if (dir1 ^ dir2) {
            if (dir1)
                result = -1;
            else
                result = 1;
        } else {
            result = f1.getName().compareToIgnoreCase(f2.getName());
        }
        return result;
    }
}
