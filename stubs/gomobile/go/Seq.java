package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for gomobile's runtime class go.Seq (the Go library behind norvetro.Norvetro is not in
 * this repository). The real class loads libgojni and counts the references that Java holds to
 * Go objects by refnum; this one keeps that count in Java and loads nothing.
 */
public final class Seq {
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {}

    /** A Java object that stands for a Go object, keyed by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    /** A proxy for refnum was made: Java now holds one reference to it. */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Another Java-held reference to refnum is handed across. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
