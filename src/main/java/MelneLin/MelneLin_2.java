/*
 * Keeps allocating HugeObject instances, each wrapped in a CountedSoftReference that carries a
 * sequential ID and is registered with one shared ReferenceQueue, until an error ends the loop.
 * Along the way it keeps a strong reference to the referent with ID 3 and, once ID LAST_REF_TO_GET
 * is created, calls get() on the references with IDs 10, 12 and 15. dumpTestState reads the same
 * static state: it reports for each stored reference whether its referent has been cleared, then
 * drains the queue. The static fields softref and huge are scratch variables that both methods
 * overwrite.
 */
package MelneLin;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Vector;

public class MelneLin_2 {

    /**
     * Holds the reference objects, not their referents, in creation order, so each reference stays
     * reachable and can still be queried and enqueued after the loop moves on.
     */
    private static Vector softRefList = new Vector();   // list of CountedSoftReference objects created to wrap referents
    /**
     * Incremented at the end of each loop pass, so when it is read later it is one past the last
     * ID whose pass completed.
     */
    private static long whenCreatedID = 0;               // unique identifier to be able to test which soft refs were freed
    private static CountedSoftReference softref = null; // SoftReference currently being created or inspected
    private static HugeObject huge = null;              // referent of the SoftReference currently being inspected
    /**
     * While this static field holds the referent of ID 3, that object stays strongly reachable, so
     * soft reference 3 should not be cleared.
     */
    private static HugeObject thirdReferent = null;      // Saved (that is, protected) referent
    private static ReferenceQueue rq = new ReferenceQueue();  // Queue to monitor cleared references

    /*---------------------------------------------------------------------------------*/

    public static void dumpTestState() throws InterruptedException {
        // check status of every soft reference created
        Enumeration e = softRefList.elements();
        // Vector enumeration follows insertion order, so the report lists IDs in ascending order
        // starting at 0.
        while (e.hasMoreElements()) {
            softref = (CountedSoftReference) e.nextElement();
            // get() returns null once the collector has cleared the reference; the cast holds
            // because every referent passed to a reference is a HugeObject.
            huge = (HugeObject) softref.get();

            System.out.println("\n The SoftReference to HugeObject number " + softref.getWhenCreatedID());
            if (huge == null) {
                System.out.println(" was set to null.");
            } else {
                System.out.println(" is still valid (non-null).");
            }
        }

        System.out.println("\n===========================================\n\n");
        // Subtracting 1 undoes the final increment; for example, after passes for IDs 0 to 41 the
        // counter is 42 and 41 is printed.
        System.out.println("\n The 'whenCreatedID' value of the most recently created HugeObject is "
                           + (whenCreatedID-1));

        /*------------------------------------------------------------------------
        let's see which CountedSoftReferences are in the reference queue

        If the JVM cleared any references, the garbage collector would have placed them
        (if they were registered with a queue) in the associated reference queue
        ------------------------------------------------------------------------*/
        System.out.println("\n The SoftReferences in the ReferenceQueue are (by whenCreatedID number): ");
        while (true) {
            // remove(1) waits at most one millisecond and returns null if nothing arrives, so this
            // loop drains whatever is already queued and stops at the first empty wait instead of
            // blocking forever.
            softref = (CountedSoftReference)rq.remove(1);
            if (softref != null)
                System.out.println("\n     " + softref.getWhenCreatedID());
            else {
                // flush so all output is written before the program exits
                System.out.println("\n\n***** Test completed ***********************4");
                System.out.flush();

                break;
            }
        }
    }

    /*---------------------------------------------------------------------------------*/

    public static void main(String[] args)
    {
        // A value equal to touch1, touch2 or touch3 matches an earlier branch of the else-if
        // chain, so the touching branch would never run.
        int LAST_REF_TO_GET = 30;
        // first argument overrides value of LAST_REF_TO_GET
        if (args.length > 0) {
            // parseInt throws NumberFormatException for a non-numeric argument, and since this is
            // outside the try block the program ends before the test begins.
            LAST_REF_TO_GET = Integer.parseInt(args[0]);
        }

        System.out.println("\nMelneLin demonstrates that java.lang.ref.SoftReferences do work.");
        System.out.println("\n This test has two forms, which prove different things. The first form has");
        System.out.println("\n the method HugeObject.finalize() hidden by renaming it finalizeHIDE(). ");
        System.out.println("\nThis test will run forever, so use the Task Manager to watch it take");
        System.out.println("\n 100% of the CPU, and to end the task when you have waited long enough");
        System.out.println("\n to prove to yourself the thing works.This proves SoftReferences let you");
        System.out.println("\n enable the JVM GC to free up objects you create but can do without.");
        System.out.println("\n ");
        System.out.println("\n The second form has HugeObject with a functioning finalize() method. This");
        System.out.println("\n test will run for less than a minute, depending on available memory and");
        System.out.println("\n processor speed. When the first HugeObject is actually freed by the JVM,");
        System.out.println("\n its finalize() method is called and this stops the test. This test has");
        System.out.println("\n output which shows which objects the JVM was planning to free for you.");
        System.out.println("\n Output should show the state of soft reference objects 0 thru whatever.");
        System.out.println("\n A soft ref pointing to null means it is being freed. You should see objects");
        System.out.println("\n 0 thru X being freed EXCEPT FOR OBJECTS 3, 10, 12 and 15; X here should be");
        System.out.println("\n less than 30. The fact that 3 was not freed proves that a strong reference");
        System.out.println("\n protects a referent. The fact that 10, 12 and 15 are not freed proves that your JVM");
        System.out.println("\n includes optional logic to free least-recently used SoftReferences first.");
        System.out.println("\n ");
        System.out.println("\n If the output shows X to be greater than 30 (which may be because you have");
        System.out.println("\n more available memory than the test program expects), pass a numeric parameter");
        System.out.println("\n on invocation of MelneLin whose value is X+1 or higher.If you find");
        System.out.println("\n the first GC occurs (and the test stops) prior to creating object 30 (which");
        System.out.println("\n may be because you have less available memory that the test program expects),");
        System.out.println("\n pass a numeric parameter on invocation of MelneLin whose value is");
        System.out.println("\n between X and the last object created.");
        System.out.println("\n ");
        System.out.println("\n This test will show that the JVM GC code for Windows did implement LRU ");
        System.out.println("\n (least-recently-used) logic to choose which SoftReferences to GC first.");
        System.out.println("\n ");
        System.out.println("\n\n***** Test begun *****************************");

        // soft refs we will touch
        SoftReference safeRef1 = null;
        SoftReference safeRef2 = null;
        SoftReference safeRef3 = null;

        // IDs of the soft refs to touch
        int touch1 = 10;
        int touch2 = 12;
        int touch3 = 15;

        // Starts at 0 and reaches 1000 after 1000 passes; pass 1001 prints and resets it, so the
        // message appears once every 1001 passes.
        int countTraces = 0;
        // main loop: keep creating HugeObjects until memory runs out
        try {
            while (true) {
                // Right after this line the new HugeObject is reachable only through the soft
                // reference, so the collector may clear it under memory pressure and then place
                // the reference in rq.
                softref = new CountedSoftReference( new HugeObject(), whenCreatedID, rq);

                // Checks that the referent was not cleared between construction and this first
                // get().
                if ( softref.get() == null ) {
                    System.out.println("***ERROR***:" +
                                       "A newly-created CountedSoftReference points to null.");
                }
                softRefList.add(softref);

                // This is a separate if rather than part of the chain below, so ID 3 is handled
                // even when LAST_REF_TO_GET also equals 3.
                if (whenCreatedID == 3) {
                    System.out.println("\n ***** saved a hard reference to 3rd softref's referent");
                    // From here on the referent is strongly reachable through a static field for
                    // the rest of the run.
                    thirdReferent = (HugeObject)softref.get();
                }
                // Keeping only the references in locals does not protect the referents, because a
                // SoftReference holds its referent softly.
                if (whenCreatedID == touch1) {
                    System.out.println("\n ***** we will touch softref " + whenCreatedID + " later");
                    safeRef1 = softref;
                }
                else if (whenCreatedID == touch2) {
                    System.out.println("\n ***** we will touch softref " + whenCreatedID + " later");
                    safeRef2 = softref;
                }
                else if (whenCreatedID == touch3) {
                    System.out.println("\n ***** we will touch softref " + whenCreatedID + " later");
                    safeRef3 = softref;
                }
                else if (whenCreatedID == LAST_REF_TO_GET) {
                    System.out.println("\n After creating softref " + whenCreatedID
                                       + ", touching softref numbers " + touch1 + ", " + touch2 + " and "
                                       + touch3 + " to verify use of LRU.");

                    // Each result is discarded. The calls only register recent use. The reference
                    // objects stay reachable through softRefList after the locals are nulled.
                    // A reference not created yet (LAST_REF_TO_GET below 15) is skipped.
                    if (safeRef1 != null)
                        safeRef1.get();
                    safeRef1 = null;
                    if (safeRef2 != null)
                        safeRef2.get();
                    safeRef2 = null;
                    if (safeRef3 != null)
                        safeRef3.get();
                    safeRef3 = null;
                }

                // if we just created 1000, 2000, etc. HugeObjects, print out a message
                if (countTraces == 1000) {
                    System.out.println(
                        "\n ************** created another thousand HugeObjects ************** ");
                    System.out.println(
                        "\n ************ (and didn't get spanked for doing it!!!) ************ ");
                    countTraces = 0;
                }
                else
                    countTraces++;
                // The increment is the last step of a pass, so an error thrown during construction
                // leaves the counter at the ID that was never finished.
                whenCreatedID++;
            }

        // catches out of memory in creation loop
        } catch (OutOfMemoryError thrw) {
            System.out.println("\n Out of memory exception \n" + thrw);

        } catch (Throwable otherThrown) {
            System.out.println("\n Other exception \n" + otherThrown);
        }
        // The loop has no normal exit, so this line runs only after one of the catches; main never
        // calls dumpTestState itself.
        System.out.println("\n\n***** Test completed ***********************");
    }
}
