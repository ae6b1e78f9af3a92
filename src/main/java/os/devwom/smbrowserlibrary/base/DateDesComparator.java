/*
 * Orders directories ahead of files, then newest first by getLDate; equal dates still fall back to
 * ascending case-sensitive name order.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class DateDesComparator implements Comparator<SMBFileroot> {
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
            // The operands are swapped, so a newer f1 gives a negative diff and keeps the initial
            // -1: dates 250 and 100 give -150.
            long diff = f2.getLDate() - f1.getLDate();
            if (diff > 0) {
                result = 1;
            } else if (diff >= 0) {
                result = f1.getName().compareTo(f2.getName());
            }
        }
        return result;
    }
}
