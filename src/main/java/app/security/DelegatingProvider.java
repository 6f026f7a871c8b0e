package app.security;

/**
 * Like a regular {@link ResultSupplier}, except the implementation of this supplier can be set
 * after construction with {@link #setDelegate}.
 */
public final class DelegatingProvider<T> implements ResultSupplier<T> {

    /**
     * Set once; get fails until it is.
     */
    private ResultSupplier<T> delegate;

    /**
     * Sets the delegate {@link ResultSupplier} that this provider will wrap. This method cannot be
     * called more than once.
     */
    public static <T> void setDelegate(ResultSupplier<T> provider, ResultSupplier<T> delegate) {
        // The cast fails if the provider is not a DelegatingProvider.
        DelegatingProvider delegatingProvider = (DelegatingProvider) provider;
        if (delegatingProvider.delegate == null) {
            delegatingProvider.delegate = delegate;
        } else {
            throw new IllegalStateException();
        }
    }

    public DelegatingProvider() {
    }

    @Override
    public final T get() {
        ResultSupplier<T> provider = this.delegate;
        if (provider == null) {
            throw new IllegalStateException();
        } else {
            return provider.get();
        }
    }

}
