/*
 * Filters SMBFileroot arrays by a wildcard name pattern and supplies a shared comparator for each
 * Sort choice. filterFilesroot turns the pattern into a Java regex and keeps matching entries in
 * input order, while getSorter picks a comparator from the static fields. Name sorts also consult
 * the case-sensitivity preference.
 */
package os.devwom.smbrowserlibrary.base;

import java.util.Comparator;

public class SMBSorter {
    /**
     * The comparators keep no state, so one instance of each is shared by every getSorter call.
     */
    private static final Comparator<SMBFileroot> DATE_COMPARATOR_ASC = new DateAscComparator();
    private static final Comparator<SMBFileroot> DATE_COMPARATOR_DES = new DateDesComparator();
    private static final Comparator<SMBFileroot> SIZE_COMPARATOR_ASC = new SizeAscComparator();
    private static final Comparator<SMBFileroot> SIZE_COMPARATOR_DES = new SizeDesComparator();
    private static Comparator<SMBFileroot> NAME_COMPARATOR_DES = new NameDesComparator();
    private static Comparator<SMBFileroot> NAME_COMPARATOR_IG_CASE_ASC = new NameIgnoreCaseAscComparator();
    private static Comparator<SMBFileroot> NAME_COMPARATOR_IG_CASE_DES = new NameIgnoreCaseDesComparator();
    private static Comparator<SMBFileroot> NAME_COMPARATOR_ASC = new NameAscComparator();

    public enum Sort {
        NAME_ASC,
        NAME_DES,
        SIZE_ASC,
        SIZE_DES,
        DATE_ASC,
        DATE_DES
    }

    /**
     * Returns a new array of entries whose whole name matches; with filesOnly false every
     * directory is kept whatever its name. '*' matches any run, '?' one character and an escaped
     * "\*" a literal star.
     */
    public static SMBFileroot[] filterFilesroot(SMBFileroot[] fileroots, String pattern, boolean filesOnly, boolean ignoreCase, boolean useWildcards) {
        String HEADWILDCARD = useWildcards ? ".*" : "";
        String TAILWILDCARD = useWildcards ? ".*" : "";
        String OPTIONS = ignoreCase ? "i" : "";
        // '?' is parked on a marker character and an escaped "\*" on '?' while the
        // pattern is turned into a regex; both are restored at the end
        String MATCHCHARMARKER = "\u001B";
        pattern = pattern.replace('?', MATCHCHARMARKER.charAt(0));
        pattern = pattern.replace("\\*", "?");
        // Leading and trailing stars are dropped because HEADWILDCARD and TAILWILDCARD already add
        // '.*'.
        while (useWildcards && pattern.startsWith("*")) {
            pattern = pattern.substring(1);
        }
        while (useWildcards && pattern.endsWith("*")) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        // The backslash is escaped first so the backslashes added for later characters are not
        // doubled; '*' and '?' are converted below instead.
        String[] regexSpecialChars = {"\\", ".", "(", ")", "[", "]", "{", "}", "+", "^", "$", "|"};
        for (int i = 0; i < regexSpecialChars.length; i++) {
            pattern = pattern.replace(regexSpecialChars[i], "\\" + regexSpecialChars[i]);
        }
        // With both flags true, "a?b*.txt" becomes "(?ims).*a.b.*\.txt.*", so String.matches
        // behaves as a substring search.
        String REGEXSEARCHPATTERN = "(?" + OPTIONS + "ms)" + HEADWILDCARD + pattern.replace("**", "*").replace("*", ".*").replace("?", "\\*").replace(MATCHCHARMARKER.charAt(0), '.') + TAILWILDCARD;
        boolean[] matches = new boolean[fileroots.length];
        int matchCount = 0;
        // The first pass flags and counts matches so the result can be sized exactly; an empty
        // input yields an empty array.
        for (int i = 0; i < fileroots.length; i++) {
            if ((!filesOnly && fileroots[i].isDirectory()) || fileroots[i].getName().matches(REGEXSEARCHPATTERN)) {
                matchCount++;
                matches[i] = true;
            } else {
                matches[i] = false;
            }
        }
        SMBFileroot[] tm = new SMBFileroot[matchCount];
        int idx = 0;
        for (int i = 0; i < fileroots.length; i++) {
            if (matches[i]) {
                tm[idx] = fileroots[i];
                idx++;
            }
        }
        return tm;
    }

    /**
     * The preference is read on every call, so a changed case setting applies to the next name
     * sort; date and size sorts ignore it.
     */
    public static Comparator getSorter(Sort st) {
        Comparator result;
        switch (st) {
            case NAME_ASC:
                if (StaticInterface.pref.getCaseSensitiveOrder())
                    result = NAME_COMPARATOR_ASC;
                else
                    result = NAME_COMPARATOR_IG_CASE_ASC;
                break;
            case NAME_DES:
                if (StaticInterface.pref.getCaseSensitiveOrder())
                    result = NAME_COMPARATOR_DES;
                else
                    result = NAME_COMPARATOR_IG_CASE_DES;
                break;
            case DATE_ASC:
                result = DATE_COMPARATOR_ASC;
                break;
            case DATE_DES:
                result = DATE_COMPARATOR_DES;
                break;
            case SIZE_ASC:
                result = SIZE_COMPARATOR_ASC;
                break;
            case SIZE_DES:
                result = SIZE_COMPARATOR_DES;
                break;
            default:
                throw new RuntimeException("Unexpected");
        }
        return result;
    }
}
