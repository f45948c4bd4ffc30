/*
 * Declares one suspending product lookup driven by a caller-supplied two-argument function.
 */
package billing.api;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;

public interface ProductLookup {
    Object lookup(Function2 request, Continuation continuation);
}
