package app.di;

import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;

import javax.inject.Provider;

import meeting.MeetingPreferences;

import storage.PreferenceStore;

/**
 * Builds a fresh SettingsRepository on every get(); nothing is cached here, so any sharing of
 * one instance must come from the caller.
 */
public final class ConsentDependencyProvider implements Provider<MeetingPreferences> {

    private final Provider<PreferenceStore> localProvider;
    private final Provider<PreferenceStore> remoteProvider;
    private final Provider<FirebirdApi> apiProvider;

    public ConsentDependencyProvider(
            Provider<PreferenceStore> localProvider,
            Provider<PreferenceStore> remoteProvider,
            Provider<FirebirdApi> apiProvider) {
        this.localProvider = localProvider;
        this.remoteProvider = remoteProvider;
        this.apiProvider = apiProvider;
    }

    @Override
    public MeetingPreferences get() {
        // Each provider is asked exactly once per call, in the order local, remote, api.
        PreferenceStore local = localProvider.get();
        PreferenceStore remote = remoteProvider.get();
        FirebirdApi api = apiProvider.get();
        return new SettingsRepository(local, remote, api);
    }
}
