/*
 * Supplies the Context held by a ContextHolder through the javax.inject Provider contract, and
 * fails with NullPointerException when the holder returns null.
 */
package app.di.context;

import android.content.Context;

import java.util.Objects;

public final class ContextProvider implements javax.inject.Provider {
	private final ContextHolder factory;

	public ContextProvider(ContextHolder moduleModule) {
		factory = moduleModule;
	}

	@Override
	public Object get() {
		Context context = factory.getContext();
		Objects.requireNonNull(context, "Cannot return null from a non-@Nullable @Provides method");
		return context;
	}
}
