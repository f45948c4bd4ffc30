package billing.api;

/**
 * A resource that is released by close.
 */
public interface BillingResource {
    void close();
}
