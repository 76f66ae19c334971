package MelneLin;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Subclass of SoftReference which cares about its order of creation which means that for it
 * to be usable, this class must be used in conjunction with the tests.
 *
 */

public class CountedSoftReference extends SoftReference {

    /**
     * Supplied by the caller and not checked for uniqueness.
     */
    private long fWhenCreatedID;  // unique identifier to be able to test which soft refs were freed

    public CountedSoftReference(Object referent, long whenCreated) {
        super(referent);
        fWhenCreatedID = whenCreated;
    }

    /**
     * Registering with a queue makes the collector enqueue this reference after clearing its
     * referent.
     */
    public CountedSoftReference(Object referent, long whenCreated, ReferenceQueue rq) {
        super(referent, rq);
        fWhenCreatedID = whenCreated;
    }

    public long getWhenCreatedID() {
        return fWhenCreatedID;
    }
}
