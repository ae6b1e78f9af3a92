/*
 * Orders directories ahead of files, then by case-sensitive String.compareTo on names, which puts
 * uppercase before lowercase, so "Zip" precedes "apple".
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class NameAscComparator implements Comparator<SMBFileroot> {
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
            result = f1.getName().compareTo(f2.getName());
        }
        return result;
    }
}
