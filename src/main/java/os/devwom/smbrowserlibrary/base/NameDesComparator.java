/*
 * Orders directories ahead of files, then by case-sensitive name from last to first.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class NameDesComparator implements Comparator<SMBFileroot> {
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
            // Swapping the operands reverses only the name order; directories still come before
            // files.
            result = f2.getName().compareTo(f1.getName());
        }
        return result;
    }
}
