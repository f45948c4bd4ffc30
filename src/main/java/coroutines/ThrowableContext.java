/*
 * Wraps a CoroutineContext and carries a Throwable in a public field. Every context operation is
 * forwarded to the wrapped context, so lookups behave exactly as they would on it.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ThrowableContext implements CoroutineContext {

    private final CoroutineContext delegate;
    public final Throwable throwable;

    public ThrowableContext(final Throwable exception,final CoroutineContext coroutineContext) {
        this.delegate = coroutineContext;
        this.throwable = exception;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return this.delegate.fold(initial,operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return this.delegate.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return this.delegate.minusKey(key);
    }

    /**
     * plus and minusKey return the delegate's result, which does not carry the throwable.
     */
    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.delegate.plus(context);
    }
}
