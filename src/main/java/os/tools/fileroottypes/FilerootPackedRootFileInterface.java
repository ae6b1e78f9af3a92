/*
 * Gives FilerootPacked access to an archive: entries are scanned from initToFirstEntry through
 * getSiguienteEntry until it returns null, and each entry can be opened as a stream.
 */
package os.tools.fileroottypes;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.tools.fileroottypes.FilerootPacked.MyEntry;

public interface FilerootPackedRootFileInterface {
	void close() throws IOException;
	InputStream getInputStream(MyEntry entry) throws IOException;
	MyEntry getNewDirEntry(String filenameInZip);
	RandomInputStream getRootStream();
	MyEntry getSiguienteEntry() throws IOException;
	void initToFirstEntry() throws IOException;

}
