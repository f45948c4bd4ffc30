// Stand-in for Facebook app events' crash shield (an ad/analytics SDK): b records the object whose call threw, and c
// then reports it as shielded, so its later calls return at once.
package E0;

import java.util.HashSet;
import java.util.Set;

public final class a_2 {
    private static final Set<Object> crashed = new HashSet<>();

    private a_2() {
    }

    public static synchronized boolean c(Object o) {
        return crashed.contains(o);
    }

    public static synchronized void b(Throwable e, Object o) {
        crashed.add(o);
    }
}
