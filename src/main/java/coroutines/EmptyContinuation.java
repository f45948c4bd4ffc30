/*
 * A single shared Continuation whose context is always the empty coroutine context and whose
 * resumeWith drops the result, so resuming it has no effect.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {

    public static final EmptyContinuation instance = new EmptyContinuation();

    private static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;

    private EmptyContinuation(){}

    @Override
    public CoroutineContext getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {

    }
}
