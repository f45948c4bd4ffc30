package audio;

/**
 * Process-wide owner of the microphone, by name ("sherpa", "singsound"). The last to acquire it owns it.
 */
public final class AudioInputOwner {
    private static String owner;

    private AudioInputOwner() {
    }

    public static synchronized void acquire(String name) {
        owner = name;
    }

    /** Gives the microphone up only if that name holds it. */
    public static synchronized void release(String name) {
        if (name.equals(owner)) {
            owner = null;
        }
    }

    /** Null when the microphone is free. */
    public static synchronized String currentOwner() {
        return owner;
    }
}
