/*
 * Extracts a gzip-compressed tar archive into a folder, skipping macOS metadata entries and any
 * entry whose path would resolve outside the destination. Every inflate overload fills in null for
 * what it lacks and funnels into the five-argument stream version. The file-path variants open the
 * archive twice, because the first pass reads a separate stream to its end only to count entries
 * for progress reporting. With a listener and a nonzero count, the listener gets (0, total) before
 * extraction and (k, total) after each kept entry.
 */
package com.evdarix.kioskcore.operation.unpacking;

import android.app.Activity;
import android.util.Log;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Untargzipper {

	private static final String TAG = "Unpackaging";

	public static void inflate(String inInputFile, String inOutputFolder) throws IOException {
		Untargzipper.inflate(inInputFile, inOutputFolder, null);
	}

	public static void inflate(Activity inActivity, String inInputFile, String inOutputFolder) throws IOException {
		Untargzipper.inflate(inActivity, inInputFile, inOutputFolder, null);
	}

	public static void inflate(String inInputFile, String inOutputFolder, IUntargzListener inListener) throws IOException {
		Untargzipper.inflate((Activity) null, inInputFile, inOutputFolder, inListener);
	}

	public static void inflate(Activity inActivity, String inInputFile, String inOutputFolder, IUntargzListener inListener) throws IOException {
		// Both streams are opened and closed here, the count stream first; closing the tar streams
		// inside the five-argument inflate also closes these underlying streams.
		FileInputStream input = new FileInputStream(inInputFile);
		try {
			// A second independent stream is needed because the counting pass consumes its stream
			// to the end before extraction starts.
			FileInputStream countInput = new FileInputStream(inInputFile);
			try {
				Untargzipper.inflate(inActivity, input, inOutputFolder, inListener, countInput);
			} finally {
				countInput.close();
			}
		} finally {
			input.close();
		}
	}

	public static void inflate(InputStream inInputStream, String inOutputFolder, InputStream inInputStreamForFileCount) throws IOException {
		Untargzipper.inflate(null, inInputStream, inOutputFolder, null, inInputStreamForFileCount);
	}

	public static void inflate(Activity inActivity, InputStream inInputStream, String inOutputFolder, InputStream inInputStreamForFileCount) throws IOException {
		Untargzipper.inflate(inActivity, inInputStream, inOutputFolder, null, inInputStreamForFileCount);
	}

	public static void inflate(InputStream inInputStream, String inOutputFolder) throws IOException {
		Untargzipper.inflate(null, inInputStream, inOutputFolder, null, null);
	}

	public static void inflate(Activity inActivity, InputStream inInputStream, String inOutputFolder) throws IOException {
		Untargzipper.inflate(inActivity, inInputStream, inOutputFolder, null, null);
	}

	public static void inflate(InputStream inInputStream, String inOutputFolder, IUntargzListener inListener) throws IOException {
		Untargzipper.inflate(null, inInputStream, inOutputFolder, inListener, null);
	}

	public static void inflate(Activity inActivity, InputStream inInputStream, String inOutputFolder, IUntargzListener inListener) throws IOException {
		Untargzipper.inflate(inActivity, inInputStream, inOutputFolder, inListener, null);
	}

	public static void inflate(InputStream inInputStream, String inOutputFolder, IUntargzListener inListener, InputStream inInputStreamForFileCount) throws IOException {
		Untargzipper.inflate(null, inInputStream, inOutputFolder, inListener, inInputStreamForFileCount);
	}

	/**
	 * The output folder is created up front, so an archive with no entries still leaves an
	 * existing, empty folder.
	 */
	public static void inflate(Activity inActivity, InputStream inInputStream, String inOutputFolder, IUntargzListener inListener, InputStream inInputStreamForFileCount) throws IOException {
		Untargzipper.makeDirectory(new File(inOutputFolder).getAbsolutePath());

		int fileCount = 0;

		Log.d(TAG, "inflating into " + inOutputFolder);

		// The count applies only isValidName, so an entry later dropped by isInsideFolder is still
		// included in the total.
		if (inInputStreamForFileCount != null) {
			GZIPInputStream gzipIn = new GZIPInputStream(inInputStreamForFileCount);
			TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);

			TarArchiveEntry fileEntry;
			while (true) {
				fileEntry = tarIn.getNextTarEntry();
				if (fileEntry == null)
					break;

				if (!Untargzipper.isValidName(fileEntry.getName()))
					continue;

				fileCount++;
			}

			// Closing the tar stream closes the wrapped gzip stream and the count stream beneath
			// it.
			tarIn.close();
		}

		GZIPInputStream gzipIn = new GZIPInputStream(inInputStream);
		TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);

		// Starting at 1 makes the value reported after an entry equal to the entries handled so
		// far. For 3 entries the listener sees 0/3, 1/3, 2/3, 3/3.
		int filesInflated = 1;

		// Without a count stream fileCount stays 0, so no progress callbacks fire at all.
		if (inListener != null && fileCount != 0)
			inListener.onUntargzProgress(0, fileCount);

		TarArchiveEntry fileEntry;
		File destdir = new File(inOutputFolder);

		while (true) {
			fileEntry = tarIn.getNextTarEntry();
			if (fileEntry == null)
				break;

			if (!Untargzipper.isValidName(fileEntry.getName()))
				continue;

			File target = new File(destdir, fileEntry.getName());
			// Paths are compared canonically, so an entry such as "../x" resolves outside destdir
			// and is silently skipped.
			if (!Untargzipper.isInsideFolder(destdir, target))
				continue;

			// Entries that are neither directories nor regular files, such as symbolic links,
			// write nothing but still advance the progress count.
			if (fileEntry.isDirectory())
				target.mkdirs();
			else if (fileEntry.isFile()) {
				long fileSize = fileEntry.getSize();
				// The parent directory must already exist, normally from an earlier directory
				// entry; otherwise this constructor throws and the IOException ends the
				// extraction.
				FileOutputStream fileOutput = new FileOutputStream(target);
				try {
				int size = 1024;
				long read = 0;
				int n;

				byte[] buffer = new byte[size];

				// Copies exactly the size declared in the entry header, in chunks of at most 1024
				// bytes. For example, 2500 bytes are read as 1024, 1024 and 452.
				for (; read < fileSize; read += n) {
					n = Math.min(size, Math.max(0, (int) (fileSize - read)));

					if (n > 0) {
						// The stream may deliver fewer bytes than requested
						n = tarIn.read(buffer, 0, n);
						// A premature end of the stream stops the copy and leaves the file
						// truncated, with no error raised.
						if (n < 0)
							break;
						fileOutput.write(buffer, 0, n);
					}
				}
				} finally {
					fileOutput.close();
				}
			}

			if (inListener != null && fileCount != 0)
				inListener.onUntargzProgress(filesInflated, fileCount);

			filesInflated++;
		}
		tarIn.close();
	}

	private static boolean isValidName(String inString) {
		return !inString.startsWith("__MACOSX/")
					 && !inString.endsWith(".DS_Store");
	}

	/**
	 * Appending the separator keeps a sibling such as "/out/dir2" from passing as inside
	 * "/out/dir". The equality check accepts an entry that names the folder itself, such as "./".
	 */
	private static boolean isInsideFolder(File inFolder, File inFile) throws IOException {
		String folder = inFolder.getCanonicalPath();
		String file = inFile.getCanonicalPath();
		String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
		return file.equals(folder) || file.startsWith(prefix);
	}

	private static void makeDirectory(String inDir) {
		File theDir = new File(inDir);
		if (!theDir.isDirectory())
			theDir.mkdirs();
	}
}
