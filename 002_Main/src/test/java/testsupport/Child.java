package testsupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a start (class and arguments) as a child process through DialogDriver, with this test's class
 * path (stubs first) and device folder, in the given working folder; keeps its exit code and output.
 */
public class Child {

    /** The emulated device's folder for the children; a test sets a fresh one for a fresh device. */
    public static File deviceDir = new File(System.getProperty("device.dir", "device-state"));

    public int exitCode;
    public String out;

    public static Child run(File dir, String... classAndArgs) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Ddevice.dir=" + deviceDir.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), DialogDriver.class.getName()));
        cmd.addAll(Arrays.asList(classAndArgs));
        File log = File.createTempFile("child", ".out");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(log).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        Child c = new Child();
        c.exitCode = p.exitValue();
        c.out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        log.delete();
        return c;
    }
}
