/*
 * Declares a suspending purchase launch plus a Flow channel that emits launch-related values.
 */
package billing.api;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface PurchaseLauncher {
    Object launch(Function2 request, Continuation continuation);
    Flow getChannel();
}
