/*
 * Callbacks a copy reports to: the file being processed, optionally its size, and bytes copied.
 */
package os.devwom.smbrowserlibrary.base;

/**
 * Receives the progress of a copy.
 */
public interface ProgressStatus {
	void setProcessingFile(String file);
	void setProcessingFile(String file, long size);
	void incDataCopied(long bytes);
}
