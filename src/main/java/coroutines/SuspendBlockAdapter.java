/*
 * Collects flow values by sending each one into the wrapped SendChannel and passing the caller's
 * continuation through.
 */
package coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class SuspendBlockAdapter implements FlowCollector {

   private final SendChannel channel;

    public SuspendBlockAdapter(final SendChannel channel) {
        this.channel = channel;
    }

    @Override
    public Object emit(final Object input,final Continuation continuation){
      Object result = this.channel.send(input,continuation);
       // Returns the suspension marker so the caller suspends; in every other case it returns
       // Unit, whatever send gave back.
       return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
