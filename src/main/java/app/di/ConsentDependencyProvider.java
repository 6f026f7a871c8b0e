package app.di;

import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;

import p4.a_2;

import storage.PreferenceStore;

/**
 * Builds a fresh SettingsRepositoryImpl on every get(); nothing is cached here, so any sharing of
 * one instance must come from the caller.
 */
public final class ConsentDependencyProvider implements a_2 {

    private final a_2<PreferenceStore> localProvider;
    private final a_2<PreferenceStore> remoteProvider;
    private final a_2<FirebirdApi> apiProvider;

    public ConsentDependencyProvider(
            a_2<PreferenceStore> localProvider,
            a_2<PreferenceStore> remoteProvider,
            a_2<FirebirdApi> apiProvider) {
        this.localProvider = localProvider;
        this.remoteProvider = remoteProvider;
        this.apiProvider = apiProvider;
    }

    @Override
    public Object get() {
        // Each provider is asked exactly once per call, in the order local, remote, api.
        PreferenceStore local = localProvider.get();
        PreferenceStore remote = remoteProvider.get();
        FirebirdApi api = apiProvider.get();
        return new SettingsRepositoryImpl(local, remote, api);
    }
}
