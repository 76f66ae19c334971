/*
 * Runs the demonstration program in a separate JVM limited to a 4 MB heap and checks its captured
 * output and exit status. run builds the java command from the current JVM's home and the class
 * folders of both MelneLin_2 and this test, stores the child's exit status in exitCode and returns
 * stdout and stderr together. Each test calls run and then checks the text and exitCode. main is
 * itself a child entry point, started by stateReportListsEveryReference, which forces the state
 * report once the first soft reference has been cleared.
 */
package MelneLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Starts the program in a child JVM with a small heap, so that it reaches out-of-memory in
 * seconds, and checks its output and exit code.
 */
public class MelneLinTest {

    /**
     * The state report as the second form gives it: once the collector has freed the first
     * HugeObject, the hook prints the state of every soft reference and exits. A watcher thread
     * stands in for the finalizer; holding softRefList's lock stops main's loop at its next add.
     */
    public static void main(String[] args) throws Exception {
        // The list is private in MelneLin_2, so it is read by reflection; get(null) works only
        // because the field is static.
        Field field = MelneLin_2.class.getDeclaredField("softRefList");
        field.setAccessible(true);
        Vector<?> softRefList = (Vector<?>) field.get(null);
        new Thread(() -> {
            try {
                // Polls every millisecond until main has added at least one reference and the
                // collector has cleared the first one; refersTo(null) becomes true only after
                // clearing.
                while (softRefList.isEmpty() || !((Reference<?>) softRefList.get(0)).refersTo(null))
                    Thread.sleep(1);
                // Vector's methods synchronize on the vector itself, so main's next add waits for
                // this block.
                synchronized (softRefList) {
                    new HugeObject().finalizeHIDE();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // The program runs on this thread, so the watcher and the allocation loop run at the same
        // time in the child JVM.
        MelneLin_2.main(new String[0]);
    }

    /**
     * Written by run and read by each test afterwards, so it is meaningful only after run returns.
     */
    private int exitCode;

    private String run(String mainClass, String... args) throws Exception {
        // Under surefire java.class.path may name only the booter jar, so take the class folders.
        String classPath = new File(MelneLin_2.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(MelneLinTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Xmx4m", "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets the tests see exception traces such as the
        // NumberFormatException.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    private static void assertInOrder(String output, String... parts) {
        // Each part is searched from just past the previous match: for output "xAyB" and parts
        // "A", "B", A is found at 1, the search for B starts at 2 and finds it at 3. A repeated
        // part needs a second occurrence.
        int from = 0;
        for (String part : parts) {
            int at = output.indexOf(part, from);
            assertTrue("missing, or out of order: " + part + "\n" + output, at >= 0);
            from = at + part.length();
        }
    }

    @Test
    public void demonstrationRunsUntilOutOfMemory() throws Exception {
        String output = run("MelneLin.MelneLin_2");
        assertInOrder(output,
                "Test begun",
                "saved a hard reference to 3rd softref's referent",
                "we will touch softref 10 later",
                "we will touch softref 12 later",
                "we will touch softref 15 later",
                "After creating softref 30, touching softref numbers 10, 12 and 15",
                "Out of memory exception",
                "Test completed");
        // Zero here, together with "Out of memory exception" printed above, means running out of
        // heap still ends the run normally.
        assertEquals(0, exitCode);
    }

    @Test
    public void argumentSetsTheLastReferenceOrEndsTheProgram() throws Exception {
        String output = run("MelneLin.MelneLin_2", "abc");
        // A non-numeric argument ends the run before "Test begun" is printed and gives a non-zero
        // exit status.
        assertTrue(output, output.contains("NumberFormatException"));
        assertFalse(output, output.contains("Test begun"));
        assertNotEquals(0, exitCode);

        // 10, 12 and 15 are not created yet when 5 is; the run still goes on until out-of-memory.
        output = run("MelneLin.MelneLin_2", "5");
        assertInOrder(output,
                "After creating softref 5",
                "we will touch softref 10 later",
                "Out of memory exception",
                "Test completed");
        assertFalse(output, output.contains("Other exception"));
        assertEquals(0, exitCode);
    }

    @Test
    public void stateReportListsEveryReference() throws Exception {
        // Starts this class's main as the child, so the watcher thread is running.
        String output = run("MelneLin.MelneLinTest");
        assertInOrder(output,
                "HugeObject being GC'd.",
                "to HugeObject number 0" + System.lineSeparator() + " was set to null.",
                "to HugeObject number 1",
                "to HugeObject number 2",
                "to HugeObject number 3" + System.lineSeparator() + " is still valid (non-null).",
                "to HugeObject number 4",
                "most recently created HugeObject is",
                "The SoftReferences in the ReferenceQueue are",
                "Test completed ***********************4");
        assertEquals(0, exitCode);
    }
}
