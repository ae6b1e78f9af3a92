/*
 * Orders directories ahead of files, then by getSize from smallest to largest, breaking equal
 * sizes with case-sensitive name order.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class SizeAscComparator implements Comparator<SMBFileroot> {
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
            // When f1 is smaller the diff is negative and the initial -1 stands: sizes 10 and 40
            // give -30.
            long diff = f1.getSize() - f2.getSize();
            if (diff > 0) {
                result = 1;
            } else if (diff >= 0) {
                result = f1.getName().compareTo(f2.getName());
            }
        }
        return result;
    }
}
