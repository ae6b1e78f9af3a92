/*
 * A File that always reports being a directory with modification time 0, used to create tar
 * directory entries.
 */
package os.tools.fileroottypes;

import java.io.File;

class TarDirectoryFile extends File{
	final TarInputStreamFileroot owner;

	TarDirectoryFile(TarInputStreamFileroot owner, String name) {
		super(name);
		this.owner=owner;
	}

	@Override public boolean isDirectory () { return true; }
	@Override public long lastModified () { return 0; }
}
