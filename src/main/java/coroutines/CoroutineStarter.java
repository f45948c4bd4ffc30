package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface CoroutineStarter extends Flow {
    abstract class StartCoroutineDefaults {
        // Bits in mask select the default value for the matching argument
        public static Flow startCoroutineDefault(final CoroutineStarter owner, CoroutineContext context, int priority, BufferOverflow mode, int mask, Object marker) {
            // A non-null marker signals a super call with defaults, which this target rejects.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Mask 1 picks EmptyCoroutineContext, 2 picks priority -3 and 4 picks SUSPEND. Mask 5
            // keeps only the given priority.
            return owner.startCoroutine((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : priority, (mask & 4) != 0 ? BufferOverflow.SUSPEND : mode);
        }
    }

    Flow startCoroutine(CoroutineContext context, int priority, BufferOverflow mode);
}
