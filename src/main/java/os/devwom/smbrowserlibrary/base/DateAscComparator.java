/*
 * Orders SMBFileroot entries with directories ahead of files, then by getLDate from oldest to
 * newest, breaking equal dates with case-sensitive name order.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

final class DateAscComparator implements Comparator<SMBFileroot> {
    @Override
    public int compare(SMBFileroot f1, SMBFileroot f2) {
        boolean dir1 = f1.isDirectory();
        boolean dir2 = f2.isDirectory();
        // The initial -1 stands as the answer whenever f1's date is earlier; for dates 100 and
        // 250, diff is -150 and nothing overwrites it.
        int result = -1;
        if (dir1 ^ dir2) {
            if (dir1)
                result = -1;
            else
                result = 1;
        } else {
            long diff = f1.getLDate() - f2.getLDate();
            if (diff > 0) {
                result = 1;
            } else if (diff >= 0) {
                result = f1.getName().compareTo(f2.getName());
            }
        }
        return result;
    }
}
