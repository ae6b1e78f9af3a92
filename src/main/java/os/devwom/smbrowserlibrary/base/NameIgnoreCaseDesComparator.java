/*
 * Orders directories ahead of files, then by name ignoring case from last to first.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class NameIgnoreCaseDesComparator implements Comparator<SMBFileroot> {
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
            // Swapped operands reverse only the names, never the directory-first rule.
            result = f2.getName().compareToIgnoreCase(f1.getName());
        }
        return result;
    }
}
