/*
 * Extracts every entry of a zip archive into an output directory while a progress monitor counts
 * entries. Three overloads open a ZipFile from a File, a File plus open mode, or a path name. Each
 * one passes it to the ZipFile overload and closes it in a finally block. Entries whose canonical
 * path falls outside the output directory are skipped. The monitor is kept in a static field so
 * the caller can close it once extraction ends, as main does.
 */
package webupdate;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import UI.CustomProgressMonitor;

public class WebUnzipManager {

	/**
	 * Replaced by each unzip call that has entries; on success it is left open, so the caller
	 * closes it.
	 */
	public static CustomProgressMonitor monitor;

	public static void unzip(File file, Component parentComponent, File outputDir)
			throws ZipException, IOException {
		ZipFile zip = new ZipFile(file);
		try { unzip(zip, parentComponent, outputDir); } finally { zip.close(); }
	}

	public static void unzip(File file, int mode, Component parentComponent, File outputDir)
			throws IOException {
		// mode takes ZipFile's open flags, such as ZipFile.OPEN_READ, optionally combined with
		// OPEN_DELETE.
		ZipFile zip = new ZipFile(file, mode);
		try { unzip(zip, parentComponent, outputDir); } finally { zip.close(); }
	}

	public static void unzip(String name, Component parentComponent, File outputDir) throws IOException {
		ZipFile zip = new ZipFile(name);
		try { unzip(zip, parentComponent, outputDir); } finally { zip.close(); }
	}

	public static void unzip(ZipFile zip, Component parentComponent, File outputDir)
			throws IOException {

		// tamaño del buffer de archivo (16 Kbytes)
		int BUFFER = 16384;

		// One buffer is reused for every entry, so each copy loop writes only the n bytes returned
		// by each read.
		byte[] buffer = new byte[BUFFER];


		if (zip == null)
			throw new NullPointerException("ZipFile is null");

		int size = zip.size();

		// An empty archive returns before any monitor or output directory is created.
		if (size <= 0)
			return;

		System.out.println("#zipEntries:" + size);
		if (outputDir == null)
			throw new NullPointerException("outputDir is null");

		if (!outputDir.exists())
			outputDir.mkdir();

		// ProgressMonitor para desempaque zip (se llama desde el worker de WebUpdateDialog: va al EDT)
		monitor = new CustomProgressMonitor(parentComponent,
				"Unpacking " + zip.getName() + "...", "", 0, size);

		// muestra el monitor de inmediato
		monitor.setMillisToDecideToPopup(0);
		monitor.setMillisToPopup(0);

		Enumeration<? extends ZipEntry> entries = zip.entries();

		int i = 0;
		while (entries.hasMoreElements()) {

			ZipEntry entry = entries.nextElement();

			// -------------------------------------------
			if (entry != null) {

				System.out.println("#zipIn(" + i + "):|" + entry.toString()
						+ "|is_dir:" + entry.isDirectory() + "|");

				monitor.setNote(entry.getName());

				// The check below compares canonical paths. An entry named "../x" resolves to a
				// sibling of outputDir and is skipped, and so is an entry that resolves to
				// outputDir itself, because the separator is added to the prefix.
				File file = new File(outputDir, entry.getName());

				// se ignoran entradas cuya ruta queda fuera del directorio de salida
				if (file.getCanonicalPath().startsWith(
						outputDir.getCanonicalPath() + File.separator)) {
					// mkdirs creates every missing level, so an entry like "a/b/c.txt" gets "a/b"
					// created before the file is opened.
					file.getParentFile().mkdirs();

					/*
					 * se evita escribir directorios...
					 */
					if (!entry.isDirectory()) {
						InputStream in = null;
						OutputStream out = null;
						try {
							in = zip.getInputStream(entry);
							out = new FileOutputStream(file);

							System.out.println("#zipOut:|" + file.getAbsolutePath()
									+ "|");

							int n = 0;
							// read returns -1 only at the end of the entry, which ends the copy
							// loop.
							while ((n = in.read(buffer)) >= 0)
								out.write(buffer, 0, n);

							// i counts every enumerated entry, including directories and skipped
							// ones, so after the last written file the progress value can reach
							// size.
							monitor.setProgress(i + 1);
						} catch (IOException ioex) {
							ioex.printStackTrace();
							// The monitor is closed before the exception is rethrown, so the
							// dialog does not stay on screen after the failure.
							monitor.close();
							throw ioex;
						} finally {
							if (out != null) out.close();
							if (in != null) in.close();
						}
					}
				}

			}

			// -------------------------------------------

			i++;
		}
	} // unzip


	/**
	 * Extracts the fixed archive "update.zip" from the working directory into the working
	 * directory and prints how many milliseconds it took.
	 */
	public static void main(String[] args) throws ZipException, IOException {

		// Sin componente padre: el monitor de progreso se muestra
		// centrado en la pantalla.

		long start = -System.currentTimeMillis();

		// source compressed zip archive
		String zipFile = "update.zip";

		// directorio de destino
		String unzipPath = ".";

		unzip(zipFile, null, new File(unzipPath));
		// unzip leaves the monitor open on success; it is closed here.
		monitor.close();
		// start holds the negated start time, so adding the current time gives the elapsed
		// milliseconds.
		long timeElapsed = start + System.currentTimeMillis();
		System.out.println("#unzipped:|" + timeElapsed + " mS|");

	}

}
