package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.flow.Flow;

public interface CoroutineStarter extends Flow {
    abstract class StartCoroutineDefaults {
        // Bits in mask select the default value for the matching argument
        public static Flow fuseDefault(final CoroutineStarter owner, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object marker) {
            // A non-null marker signals a super call with defaults, which this target rejects.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Mask 1 picks EmptyCoroutineContext, 2 picks capacity OPTIONAL_CHANNEL and 4 picks SUSPEND. Mask 5
            // keeps only the given capacity.
            return owner.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? Channel.OPTIONAL_CHANNEL : capacity, (mask & 4) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
        }
    }

    Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
}
