package billing.api;

import d3.p_2;
import kotlin.coroutines.Continuation;
import p3.b_2;

/**
 * launch takes a Continuation and follows the suspend calling convention.
 */
public interface PurchaseLauncher {
    Object launch(p_2 request, Continuation continuation);
    b_2 getChannel();
}
