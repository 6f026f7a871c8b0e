/*
 * A lazily created singleton Provider whose get returns a new LoginDataMapper on each call. The
 * Holder class creates the single instance on the first getInstance call.
 */
package app.di.context;

import app.api.mapper.LoginDataMapper;

public final class ObjectFactory implements javax.inject.Provider {
	public static ObjectFactory getInstance() {
		return Holder.INSTANCE;
	}

	@Override
	public Object get() {
		int initial = Constants.initial;
		return new LoginDataMapper();
	}

	private static final class Holder {
		private static final ObjectFactory INSTANCE = new ObjectFactory();
	}
}
