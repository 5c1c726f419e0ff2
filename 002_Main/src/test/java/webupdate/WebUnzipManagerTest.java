/*
 * Tests WebUnzipManager. Two tests put an update.zip into a fresh temporary folder and run
 * WebUnzipManager's main there as a child process through Child.run. They judge the result by its
 * exit code, the "#unzipped:" marker in its output and the files it leaves. The third test calls
 * unzip in this JVM with a target folder. It checks that an entry whose name climbs with "../" is
 * not written above that folder.
 */
package webupdate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import testsupport.Child;

/**
 * webupdate.WebUnzipManager main: unzips ./update.zip into the working folder.
 */
public class WebUnzipManagerTest {

    /** A zip with the entries name, text, name, text... ("x/" makes a folder entry). */
    static File zip(File f, String... entries) throws Exception {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        // Entries come in name/text pairs; an odd-length list would throw when entries[i + 1] is
        // read.
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry(entries[i]));
            // A null text leaves the entry empty, which is how the folder entries ending in "/"
            // are made.
            if (entries[i + 1] != null) z.write(entries[i + 1].getBytes("UTF-8"));
            z.closeEntry();
        }
        z.close();
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void mainUnzipsUpdateZipIntoTheWorkingFolder() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        // A file at the top, a folder entry "lib/" and a file inside it, so nested paths are
        // covered.
        zip(new File(dir, "update.zip"), "preatendedor.jar", "jar nuevo", "lib/", null, "lib/otra.jar", "otra");
        Child c = Child.run(dir, WebUnzipManager.class.getName());
        // The child's output is the message, so a failure shows what the child printed.
        assertEquals(c.out, 0, c.exitCode);
        assertTrue(c.out, c.out.contains("#unzipped:"));
        assertEquals("jar nuevo", read(new File(dir, "preatendedor.jar")));
        assertEquals("otra", read(new File(dir, "lib/otra.jar")));
    }

    @Test
    public void anEntryThatCannotBeWrittenEndsMainWithItsError() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        zip(new File(dir, "update.zip"), "preatendedor.jar", "jar nuevo");
        // A folder already holding the entry's name makes writing that file fail.
        new File(dir, "preatendedor.jar").mkdir();
        Child c = Child.run(dir, WebUnzipManager.class.getName());
        assertNotEquals(c.out, 0, c.exitCode);
        assertFalse(c.out, c.out.contains("#unzipped:"));
    }

    @Test
    public void entriesOutsideTheFolderAreNotWritten() throws Exception {
        File parent = Files.createTempDirectory("unzip").toFile();
        // The test does not create app; it expects unzip to create it, since dentro.txt is read
        // from there.
        File dir = new File(parent, "app");
        File z = zip(new File(parent, "update.zip"), "../fuera.txt", "no", "dentro.txt", "si");
        WebUnzipManager.unzip(z, null, dir);
        WebUnzipManager.monitor.close();
        // "../fuera.txt" would resolve to parent/fuera.txt, next to the zip.
        assertFalse(new File(parent, "fuera.txt").exists());
        assertEquals("si", read(new File(dir, "dentro.txt")));
    }
}
