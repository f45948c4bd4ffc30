package billing.api;

import d3.p_2;
import kotlin.coroutines.Continuation;

/**
 * lookup takes a Continuation and follows the suspend calling convention.
 */
public interface ProductLookup {
    Object lookup(p_2 request, Continuation continuation);
}
