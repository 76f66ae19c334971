package MelneLin;

// class whose objects take up a lot of memory whose creation we need to control
public class HugeObject
{

    /**
     * About 80,000 bytes per object (10000 longs at 8 bytes each), plus the array header.
     */
    private long[] memoryTakerUpper = new long[10000]; // consumes 8*10000+ bytes of memory
    private long initValue = -772991552L;             // some non-zero value to test integrity of
                                                     // the array of 10000 long values

    private CountedSoftReference fSoftRef = null;    // soft reference that wraps THIS object


    public HugeObject() {
        // Only element 0 is set. The rest keep Java's default of zero.
        memoryTakerUpper[0] = initValue;
    }

    public HugeObject(CountedSoftReference srValue) {
        this();
        fSoftRef = srValue;
    }


    // this is deactivated for the problem/question (debugging) version of this test
    // we are calling it finalizeHIDE() so it won't be finalized as an override of Object.finalize()
    public void finalizeHIDE() throws InterruptedException
    {
        System.out.println("\nHugeObject being GC'd.");
        // Prints the state of every soft reference before the exit below ends the JVM.
        MelneLin_2.dumpTestState();
        System.exit(0);
    }
}
