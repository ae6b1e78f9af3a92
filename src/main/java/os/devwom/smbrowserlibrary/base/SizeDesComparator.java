/*
 * Orders directories ahead of files, then by getSize from largest to smallest; equal sizes still
 * use ascending case-sensitive name order.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class SizeDesComparator implements Comparator<SMBFileroot> {
    @Override
    public int compare(SMBFileroot f1, SMBFileroot f2) {
        boolean dir1 = f1.isDirectory();
        boolean dir2 = f2.isDirectory();
        int result = -1;
        if (dir1 ^ dir2) {
            if (dir1)
                result = -1;
            else
                result = 1;
        } else {
            // The operands are swapped, so a larger f1 gives a negative diff and keeps the initial
            // -1: sizes 40 and 10 give -30.
            long diff = f2.getSize() - f1.getSize();
            if (diff > 0)
                result = 1;
            else if (diff >= 0) {
                result = f1.getName().compareTo(f2.getName());
            }
        }
        return result;
    }
}
