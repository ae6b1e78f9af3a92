/*
 * Reads tar entries in order from a RandomInputStream for FilerootPacked. Each entry's name is
 * normalized as it is read and its data offset is recorded. Later, its content is reopened by
 * seeking a cloned stream.
 */
package os.tools.fileroottypes;

import java.io.IOException;
import java.io.InputStream;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;

class TarInputStreamFileroot extends TarInputStream implements FilerootPackedRootFileInterface {
	public TarInputStreamFileroot(RandomInputStream is) {
		super(is);
		setDefaultSkip(true);
	}

	@Override public RandomInputStream getRootStream() { return (RandomInputStream) in; }

	@Override
	public FilerootPacked.MyEntry getSiguienteEntry() throws IOException {
		TarEntry tarEntry = getNextEntry();
		if(tarEntry == null) return null;
		boolean dir = tarEntry.isDirectory();
		if(tarEntry.getHeader().linkFlag<'A' || tarEntry.getHeader().linkFlag>'Z')
			tarEntry.setName(FilerootFile.undotPath("/"+tarEntry.getName()).substring(1)+(dir?"/":"")); // normalize the name unless the type flag is a letter A-Z; directories keep a trailing slash
		// The file pointer right after getNextEntry is the start of this entry's data.
		return new MyTarEntry(tarEntry, ((RandomInputStream) in).getFilePointer());
	}
	@Override
	public InputStream getInputStream(FilerootPacked.MyEntry forro)
			throws IOException {
		// Stepping back one 512-byte header block reaches the header, so a fresh TarInputStream
		// re-reads it and stops at the data. Directory entries with offset -1 give -513 and throw.
		long offset = ((MyTarEntry)forro).data.offset-512;
		if(offset<0) throw new RuntimeException("Unexpected");
		// A clone keeps reading the content from moving the stream used for listing.
		RandomInputStream sfr = ((RandomInputStream) in).clonar();
		sfr.seek(offset);
		TarInputStream tar = new TarInputStream(sfr);
		tar.setDefaultSkip(true);
		tar.getNextEntry();
		return tar;
	}
	@Override public void initToFirstEntry() throws IOException {
		((RandomInputStream) in).seek(0);
	}
	@Override public FilerootPacked.MyEntry getNewDirEntry(String string) {
		// The trailing slash is what MyTarEntry.isDirectory relies on to see this as a directory.
		if(!string.endsWith("/")) string+="/";
		TarDirectoryFile f=new TarDirectoryFile(this, string);
		TarEntry tarEntry = new TarEntry(f, string);
		return new MyTarEntry(tarEntry, -1);
	}
}
