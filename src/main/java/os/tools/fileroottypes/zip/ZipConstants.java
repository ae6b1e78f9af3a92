/*
 * Holds ZIP record layout values. The *HDR values are fixed record sizes and the *SIG values are
 * record signatures. The remaining names are byte offsets of fields inside records, grouped by
 * prefix: CEN for central directory entries, END for the end record, EXT for data descriptors and
 * LOC for local headers.
 */
package os.tools.fileroottypes.zip;

/**
 * ZipFileRoot implements this interface, so these names are in scope there without a qualifier.
 */
interface ZipConstants {
    public static final int CENATT = 36;
    public static final int CENATX = 38;
    public static final int CENCOM = 32;
    public static final int CENCRC = 16;
    public static final int CENDSK = 34;
    public static final int CENEXT = 30;
    public static final int CENFLG = 8;
    public static final int CENHDR = 46;
    public static final int CENHOW = 10;
    public static final int CENLEN = 24;
    public static final int CENNAM = 28;
    public static final int CENOFF = 42;
    public static final long CENSIG = 33639248;
    public static final int CENSIZ = 20;
    public static final int CENTIM = 12;
    public static final int CENVEM = 4;
    public static final int CENVER = 6;
    public static final int ENDCOM = 20;
    /**
     * The smallest end record is 22 bytes. readCentralDir subtracts the same 22 from the file
     * length to find where its backward scan starts.
     */
    public static final int ENDHDR = 22;
    public static final int ENDOFF = 16;
    public static final long ENDSIG = 101010256;
    public static final int ENDSIZ = 12;
    public static final int ENDSUB = 8;
    public static final int ENDTOT = 10;
    public static final int EXTCRC = 4;
    public static final int EXTHDR = 16;
    public static final int EXTLEN = 12;
    public static final long EXTSIG = 134695760;
    public static final int EXTSIZ = 8;
    public static final int LOCCRC = 14;
    /**
     * getInputStream reads the extra-field length at offset 28. After that read the cursor sits at
     * LOCHDR (30), where the name starts.
     */
    public static final int LOCEXT = 28;
    public static final int LOCFLG = 6;
    public static final int LOCHDR = 30;
    public static final int LOCHOW = 8;
    public static final int LOCLEN = 22;
    public static final int LOCNAM = 26;
    public static final long LOCSIG = 67324752;
    public static final int LOCSIZ = 18;
    public static final int LOCTIM = 10;
    public static final int LOCVER = 4;
}
