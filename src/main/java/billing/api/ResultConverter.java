/*
 * Declares suspending conversions of success and purchase values, and creation of an empty result.
 */
package billing.api;

import kotlin.coroutines.Continuation;

public interface ResultConverter {
    Object transform(Object success, Continuation continuation);
    Object convert(Object purchase, Continuation continuation);
    Object createEmpty(Continuation continuation);
}
