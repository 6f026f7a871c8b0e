/*
 * Wires the app's object graph by hand. The constructor builds a chain of Provider objects, each
 * holding the providers it depends on, so no object is created until some get() runs. Most
 * providers are wrapped in DoubleCheck, which creates one instance on the first get() and returns
 * that same instance afterwards. The rest, along with the two private helper methods, build a new
 * object on each request. The inject methods copy these instances into fields of services,
 * fragments and view-model factories. Builder fills in default modules for every input except
 * AppModule, which must be set before build().
 */
package app.di2

import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.core.app.NotificationManagerCompat

import audio.AudioRouteResolver
import audio.EmojiConverter
import audio.EventMapper
import audio.MeetingMapper
import audio.ParticipantMapper

import meeting.AudioDeviceController
import meeting.CalendarRepository
import meeting.MeetingPreferences
import meeting.MeetingViewModel

import auth.AccountRepositoryFactory
import auth.AuthRepositoryFactory
import auth.RefreshTokenRepository2
import auth.RefreshTokenRepositoryFactory

import app.janus.MeetingModelMapper
import app.janus.RtcStatsMapper

import app.di.ConsentDependencyProvider

import app.belmevan.BelmeVanServerConnection
import app.belmevan.BelmeVanWebSocket

import janus.server.JanusServerConnection
import janus.server.JanusWebSocket

import app.meeting.dialogs.ActivityDataMapper
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.dialogs.UiCalendarDataMapper
import app.meeting.dialogs.UiLoginDataMapper

import app.di.provider.ApiServiceFactory
import app.di.provider.ConfigGsonFactory
import app.di.provider.ConnectivityFactory
import app.di.provider.FirebirdServiceFactory
import app.di.provider.GsonConverterFactoryProvider
import app.di.provider.JanusSocketFactory
import app.di.provider.NetworkModule
import app.di.provider.OkHttpBuilderFactory
import app.di.provider.OkHttpBuilderProvider
import app.di.provider.OkHttpClientFactory
import app.di.provider.RetrofitBuilderFactory
import app.di.provider.RtcConnectionFactory
import app.di.provider.RtcModule
import app.di.provider.ServiceFactory
import app.di.provider.ServiceGeneratorFactory
import app.di.provider.SocketServiceFactory
import app.di.provider.SystemFactory

import app.di3.AppModule
import app.di3.AndroidServicesFactory
import app.di3.CallModule
import app.di3.CallServicesFactory
import app.di3.CallSessionFactory
import app.di3.EmptyFactory
import app.di3.MeetingNotificationFactory
import app.di3.NotificationModule
import app.di3.NotificationServicesFactory
import app.di3.PreferencesFactory
import app.di3.RepositoryFactory
import app.di3.TelecomFactory

import app.di.modules.BatchLimits

import app.di.common.ModuleHolder

import app.domain.meeting.AttendeeServiceImpl
import app.domain.meeting.RepositoryModule as InteractorFactory
import app.domain.meeting.LoginInteractor2
import app.domain.meeting.MeetingConfigInteractor2
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.MeetingInteractor2
import app.domain.meeting.ViewModelFactory
import app.domain.meeting.ProfileInteractor
import app.domain.meeting.SettingsInteractor

import app.viewmodel.AppViewModelFactory
import app.viewmodel.SettingsViewModelFactory

import app.logout.IsLoggedInUseCase
import app.logout.IsLoggedInUseCaseFactory
import app.logout.LogoutAction
import app.logout.LogoutActionFactory

import analytics.EventSinkFactory
import analytics.LoggerFactory

import app.network2.CallMapper
import app.network2.CameraDeviceList
import app.network2.NetworkBandwidthObserver
import app.network2.NetworkObserver

import app.notification.NotificationMapper
import app.notification.NotificationMapper2

import app.service.notifications.NotificationsObserver
import app.service.notifications.VolumeChangeObserver

import storage.PreferenceStore
import storage.TokenStore
import storage.TokenStoreFactory

import interceptors.ApiTokenAuthInterceptor

import janus.node.SocketIo

import app.janus.events.MeetingServerConnection

import app.calendar.EventSink
import app.calendar.Logger

import repository.CallServiceHelperFactory
import repository.SessionManagerFactory

import auth.AccountRepository
import auth.AuthRepository

import network.ServiceGenerator

import telecom.TelecomManagerWrapper

import com.google.gson.Gson

import resources.ResourcesProvider

import dagger.internal.DoubleCheck
import dagger.internal.Preconditions

import javax.inject.Provider

import okhttp3.OkHttpClient

import org.webrtc.EglBase

import retrofit2.Retrofit

import net.evvotec.anymeeting.data.datasource.calls.CallConnectionService
import net.evvotec.anymeeting.data.datasource.rest.CalendarApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi
import net.evvotec.anymeeting.data.datasource.rest.StsApi
import net.evvotec.anymeeting.ui.features.home.HomeFragment
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService

/**
 * Takes the nine modules from Builder.build(). These are plain constructor parameters, not
 * properties, so they are read only inside init to seed the factories and are not kept afterwards.
 */
public class DaggerApplicationComponent internal constructor(
    appModule: AppModule,
    serviceModule: ModuleHolder,
    networkModule: NetworkModule,
    notificationModule: NotificationModule,
    repositoryModule: ModuleHolder,
    groupModule: BatchLimits,
    schedulerProvider: ModuleHolder,
    rtcModule: RtcModule,
    listenerModule: CallModule,
) : AppComponent {
  /**
   * Cached Context from AppModule. Many factories below take this provider, so it is the first one
   * assigned in init.
   */
  private val appContextProvider: Provider<Context>

  /**
   * Shared Gson from ConfigGsonFactory with selector 1. The converter factory, preference stores,
   * web sockets, SocketIo and several mappers all receive this same provider.
   */
  private val jsonProvider: Provider<Gson>

  /**
   * Retrofit.Builder wired with the Gson converter factory. ServiceGenerator combines it with
   * okHttpClientProvider.
   */
  private val builderProvider: Provider<Retrofit.Builder>

  /**
   * Used only to build okHttpClientProvider. httpClientBuilderProvider is a separate cached
   * builder.
   */
  private val factoryProvider: Provider<OkHttpClient.Builder>

  private val resourcesProvider: Provider<ResourcesProvider>

  /**
   * Shared HTTP client for REST calls made through ServiceGenerator. socketOkHttpClientProvider
   * derives the socket client from this provider.
   */
  private val okHttpClientProvider: Provider<OkHttpClient>

  /**
   * Turns the Retrofit builder and the HTTP client into API objects. StsApi, FirebirdApi,
   * FirebirdHostApi and CalendarApi are all made from it.
   */
  private val serviceGeneratorProvider: Provider<ServiceGenerator>

  private val apiProvider: Provider<StsApi>

  private val firebirdApiProvider: Provider<FirebirdApi>

  private val systemProvider: Provider<AccountManager>

  /**
   * One cached TokenStore built from the AccountManager. RefreshTokenRepository2 and
   * AccountRepository both receive this same instance.
   */
  private val tokenStoreProvider: Provider<TokenStore>

  /**
   * Depends on FirebirdApi, StsApi and the token store. It feeds firebirdServiceGeneratorProvider
   * and is also assigned directly to HomeFragment.calendarTokenProvider.
   */
  private val refreshTokenRepositoryProvider: Provider<RefreshTokenRepository2>

  /**
   * Holds an ApiTokenAuthInterceptor built from the refresh-token repository. Only hostApiProvider
   * and calendarApiProvider receive it.
   */
  private val firebirdServiceGeneratorProvider: Provider<ApiTokenAuthInterceptor>

  private val hostApiProvider: Provider<FirebirdHostApi>

  /**
   * Not cached. Its consumers, AuthRepository and MeetingPreferences, are both cached, so each one
   * gets its own PreferenceStore object, built once when that consumer is first created.
   */
  private val preferenceStoreProvider: Provider<PreferenceStore>

  /**
   * Cached. It is used by notifications, logout, profile and login, and ViewModelFactory receives
   * it cast to repository.AuthRepository.
   */
  private val authRepositoryProvider: Provider<AuthRepository>

  private val calendarApiProvider: Provider<CalendarApi>

  /**
   * MeetingMapper built from Gson and resources. Unlike the other ApiServiceFactory uses, it takes
   * no ServiceGenerator.
   */
  private val jsonResourceMapperProvider: Provider<MeetingMapper>

  /**
   * SessionManagerFactory yields the CalendarRepository from three APIs and the MeetingMapper.
   */
  private val calendarRepositoryProvider: Provider<CalendarRepository>

  /**
   * TelecomManager and TelecomManagerWrapper both take this same cached handle.
   */
  private val phoneAccountProvider: Provider<PhoneAccountHandle>

  private val telecomManagerProvider: Provider<TelecomManager>

  private val callMapperProvider: Provider<CallMapper>

  /**
   * Cached wrapper. It is injected into CallConnectionService and is also the base of
   * AudioDeviceController.
   */
  private val callConnectionHelperProvider: Provider<TelecomManagerWrapper>

  private val deviceInfoProvider: Provider<AudioRouteResolver>

  /**
   * Combines the telecom wrapper with the AudioRouteResolver. MeetingInteractor2 and every
   * MeetingConfigInteractor2 share this instance.
   */
  private val conferenceHelperProvider: Provider<AudioDeviceController>

  /**
   * Not wrapped in DoubleCheck, so every get() asks ServiceFactory again. Its callers,
   * BelmeVanWebSocket, JanusWebSocket and SocketIo, are cached, so each of them calls it once.
   */
  private val socketOkHttpClientProvider: Provider<OkHttpClient>

  private val belmeVanWebSocketProvider: Provider<BelmeVanWebSocket>

  private val belmeVanServerConnectionProvider: Provider<BelmeVanServerConnection>

  private val janusWebSocketProvider: Provider<JanusWebSocket>

  /**
   * Cached EglBase from AppModule. The same object goes to the RTC connection and to
   * AppViewModelFactory.
   */
  private val eglBaseProvider: Provider<EglBase>

  private val rtcStatsMapperProvider: Provider<RtcStatsMapper>

  /**
   * JanusServerConnection built from the Janus socket, the RTC connection and the shared BelmeVan
   * connection.
   */
  private val roomControllerProvider: Provider<JanusServerConnection>

  private val socketIoProvider: Provider<SocketIo>

  private val meetingModelMapperProvider: Provider<MeetingModelMapper>

  /**
   * Merges the Janus room controller with the SocketIo-based meeting connection.
   */
  private val roomSessionProvider: Provider<MeetingServerConnection>

  private val audioRouterProvider: Provider<CameraDeviceList>

  private val eventMapperProvider: Provider<EventMapper>

  private val connectivityManagerProvider: Provider<ConnectivityManager>

  private val networkBandwidthObserverProvider: Provider<NetworkBandwidthObserver>

  /**
   * NetworkObserver combining the bandwidth observer with a separate network-state object.
   */
  private val callStateMonitorProvider: Provider<NetworkObserver>

  private val participantMapperProvider: Provider<ParticipantMapper>

  private val emojiConverterProvider: Provider<EmojiConverter>

  /**
   * Cached MeetingViewModel that sits at the centre of the meeting graph. It receives the room
   * session, device lists, mappers and network observer. The presenter, AttendeeServiceImpl and
   * MeetingConfigInteractor2 all take this one instance.
   */
  private val callServiceHelperProvider: Provider<MeetingViewModel>

  /**
   * Uncached store built with selector 0. Only MeetingPreferences uses it.
   */
  private val meetingPreferenceStoreProvider: Provider<PreferenceStore>

  /**
   * MeetingPreferences built from the general and meeting stores plus FirebirdApi.
   */
  private val mediaControllerProvider: Provider<MeetingPreferences>

  private val notificationMapperProvider: Provider<NotificationMapper>

  /**
   * Besides conferenceUiProvider, NotificationsObserver takes this raw provider. Any get() it
   * makes therefore builds a MeetingInteractor2 separate from the cached one.
   */
  private val presenterFactoryProvider: Provider<MeetingInteractor2>

  /**
   * The single cached presenter. The conference service, VolumeChangeObserver and
   * AppViewModelFactory all receive it.
   */
  private val conferenceUiProvider: Provider<MeetingInteractor>

  private val notificationManagerCompatProvider: Provider<NotificationManagerCompat>

  private val notificationManagerProvider: Provider<NotificationManager>

  /**
   * Built from the notification module, the Context, the auth repository and both notification
   * managers.
   */
  private val notificationMapper2Provider: Provider<NotificationMapper2>

  private val notificationsObserverProvider: Provider<NotificationsObserver>

  private val volumeChangeObserverProvider: Provider<VolumeChangeObserver>

  /**
   * Built from the AccountManager and the shared token store. LogoutAction, IsLoggedInUseCase and
   * every LoginInteractor2 use this instance.
   */
  private val accountRepositoryProvider: Provider<AccountRepository>

  /**
   * ProfileInteractor and SettingsInteractor share this single LogoutAction.
   */
  private val logoutHelperProvider: Provider<LogoutAction>

  private val profileInteractorProvider: Provider<ProfileInteractor>

  private val isLoggedInUseCaseProvider: Provider<IsLoggedInUseCase>

  private val settingsInteractorProvider: Provider<SettingsInteractor>

  private val conferenceDataMapperProvider: Provider<MeetingDialogMapper>

  private val uiCalendarDataMapperProvider: Provider<UiCalendarDataMapper>

  /**
   * A cached builder separate from factoryProvider. Every HomeFragment injection gets the same
   * builder object.
   */
  private val httpClientBuilderProvider: Provider<OkHttpClient.Builder>

  /**
   * Logger and EventSink below come from no-argument factories and are cached. They are used only
   * by HomeFragment.
   */
  private val loggerProvider: Provider<Logger>

  private val eventSinkProvider: Provider<EventSink>

  init {
    // Every provider must be assigned before it is passed to a later factory, because Kotlin
    // rejects reading an unassigned val in init. The order of the statements in this block
    // therefore follows the dependencies.
    appContextProvider = DoubleCheck.provider(AndroidServicesFactory(appModule, 0))
    jsonProvider = DoubleCheck.provider(ConfigGsonFactory(groupModule, 1))
    val gsonConverterFactoryProvider =
        DoubleCheck.provider(GsonConverterFactoryProvider(groupModule, jsonProvider))
    // The chain runs Gson, then the converter factory, then Retrofit.Builder, then
    // ServiceGenerator. None of these objects exists until something downstream calls get().
    builderProvider =
        DoubleCheck.provider(RetrofitBuilderFactory(groupModule, gsonConverterFactoryProvider))
    factoryProvider = DoubleCheck.provider(OkHttpBuilderProvider(networkModule))
    resourcesProvider = DoubleCheck.provider(ServiceFactory(serviceModule, appContextProvider))
    // The client needs ResourcesProvider, so resourcesProvider, which needs the Context, is
    // assigned on the line before.
    okHttpClientProvider = DoubleCheck.provider(OkHttpClientFactory(networkModule,
        factoryProvider, resourcesProvider))
    serviceGeneratorProvider = DoubleCheck.provider(ServiceGeneratorFactory(groupModule,
        builderProvider, okHttpClientProvider))
    // The same ConfigGsonFactory class is used with a different trailing integer from
    // jsonProvider, so this cached object is distinct from the Gson above. Only StsApi
    // construction receives it.
    val stsApiDependencyProvider = DoubleCheck.provider(ConfigGsonFactory<Any>(groupModule, 0))
    // ApiServiceFactory appears four times with different integers and yields StsApi,
    // FirebirdHostApi, CalendarApi and MeetingMapper. Changing one of these integers changes
    // which object a field receives, even though the declared type stays the same.
    apiProvider = DoubleCheck.provider(ApiServiceFactory(groupModule, serviceGeneratorProvider,
        stsApiDependencyProvider, 3))
    // FirebirdApi is built from the ServiceGenerator alone. It cannot take the interceptor,
    // because the interceptor depends on FirebirdApi through the refresh-token repository.
    firebirdApiProvider = DoubleCheck.provider(FirebirdServiceFactory(groupModule,
        serviceGeneratorProvider, 2))
    // Not cached, so each get() goes through the factory again. Its consumers, TokenStore and
    // AccountRepository, are cached, so each does this once.
    systemProvider = AndroidServicesFactory(appContextProvider)
    // Each consumer below gets its own EmptyFactory.create() result as an extra dependency.
    val tokenStoreEmptyFactory = EmptyFactory.create()
    tokenStoreProvider =
        DoubleCheck.provider(TokenStoreFactory(systemProvider, tokenStoreEmptyFactory))
    val refreshTokenEmptyFactory = EmptyFactory.create()
    refreshTokenRepositoryProvider =
        DoubleCheck.provider(RefreshTokenRepositoryFactory(firebirdApiProvider, apiProvider,
        tokenStoreProvider, refreshTokenEmptyFactory))
    // Selector 1 of FirebirdServiceFactory yields the interceptor from the refresh-token
    // repository. This makes the host and calendar APIs depend on the token-refresh path.
    firebirdServiceGeneratorProvider = DoubleCheck.provider(FirebirdServiceFactory(groupModule,
        refreshTokenRepositoryProvider, 1))
    hostApiProvider = DoubleCheck.provider(ApiServiceFactory(groupModule,
        serviceGeneratorProvider, firebirdServiceGeneratorProvider, 2))
    // PreferenceStore providers here are not cached. The integer 2, 1 or 0 passed with the same
    // Context and Gson yields a separate store per use: general, auth-only and meeting.
    preferenceStoreProvider = PreferencesFactory(appContextProvider, jsonProvider, 2)
    // The auth-only store is passed only to AuthRepository, as a raw provider, and is not kept as
    // a field.
    val authPreferencesFactory = PreferencesFactory<Any>(appContextProvider, jsonProvider, 1)
    val authEmptyFactory = EmptyFactory.create()
    authRepositoryProvider = DoubleCheck.provider(AuthRepositoryFactory(apiProvider,
        firebirdApiProvider, hostApiProvider, preferenceStoreProvider, authPreferencesFactory,
        authEmptyFactory))
    calendarApiProvider = DoubleCheck.provider(ApiServiceFactory(groupModule,
        serviceGeneratorProvider, firebirdServiceGeneratorProvider, 1))
    // Selector 0 takes Gson and resources in place of a ServiceGenerator and yields the
    // MeetingMapper.
    jsonResourceMapperProvider = DoubleCheck.provider(ApiServiceFactory(groupModule,
        jsonProvider, resourcesProvider, 0))
    calendarRepositoryProvider = DoubleCheck.provider(SessionManagerFactory(firebirdApiProvider,
        hostApiProvider, calendarApiProvider, jsonResourceMapperProvider))
    // The PhoneAccountHandle (selector 2) is built first because TelecomManager (selector 1) and
    // the wrapper both take it. CallMapper is selector 0, and a fourth object (CallServicesFactory
    // selector 1) goes only to the wrapper.
    phoneAccountProvider = DoubleCheck.provider(CallServicesFactory(listenerModule,
        appContextProvider, 2))
    telecomManagerProvider = DoubleCheck.provider(TelecomFactory(listenerModule,
        appContextProvider, phoneAccountProvider, 1))
    callMapperProvider = DoubleCheck.provider(CallServicesFactory(listenerModule,
        appContextProvider, 0))
    val telecomDependencyProvider = DoubleCheck.provider(CallServicesFactory<Any>(listenerModule,
        appContextProvider, 1))
    callConnectionHelperProvider = DoubleCheck.provider(CallSessionFactory(listenerModule,
        telecomManagerProvider, phoneAccountProvider, callMapperProvider,
        telecomDependencyProvider))
    // AudioDeviceController and MeetingViewModel both take this cached AudioRouteResolver.
    deviceInfoProvider = DoubleCheck.provider(SystemFactory(schedulerProvider, 1))
    conferenceHelperProvider = DoubleCheck.provider(TelecomFactory(listenerModule,
        callConnectionHelperProvider, deviceInfoProvider, 0))
    socketOkHttpClientProvider = ServiceFactory(rtcModule, okHttpClientProvider, 0)
    belmeVanWebSocketProvider = DoubleCheck.provider(SocketServiceFactory(rtcModule,
        jsonProvider, socketOkHttpClientProvider, 1))
    // BelmeVanServerConnection needs the WebSocket and this rtcModule-derived dependency. Janus
    // and SocketIo connections all take this cached connection, so they share one BelmeVan
    // session.
    val socketDependencyProvider = DoubleCheck.provider(ConfigGsonFactory<Any>(rtcModule))
    belmeVanServerConnectionProvider = DoubleCheck.provider(SocketServiceFactory(rtcModule,
        belmeVanWebSocketProvider, socketDependencyProvider, 0))
    // JanusWebSocket uses the socket client and the shared BelmeVan connection. The RTC connection
    // and JanusServerConnection then both take this one socket.
    janusWebSocketProvider = DoubleCheck.provider(JanusSocketFactory(schedulerProvider,
        jsonProvider, socketOkHttpClientProvider, belmeVanServerConnectionProvider, 1))
    eglBaseProvider = DoubleCheck.provider(AndroidServicesFactory(appModule, 1))
    rtcStatsMapperProvider = DoubleCheck.provider(SystemFactory(schedulerProvider, 0))
    // Cached but held only in this local variable. JanusServerConnection is its only consumer. The
    // EglBase and RtcStatsMapper it receives are the same instances handed to other objects.
    val rtcConnectionProvider = DoubleCheck.provider(RtcConnectionFactory<Any>(schedulerProvider,
        janusWebSocketProvider, belmeVanServerConnectionProvider, appContextProvider,
        eglBaseProvider, rtcStatsMapperProvider, 1))
    roomControllerProvider = DoubleCheck.provider(JanusSocketFactory(schedulerProvider,
        janusWebSocketProvider, rtcConnectionProvider, belmeVanServerConnectionProvider, 0))
    socketIoProvider = DoubleCheck.provider(SocketServiceFactory(rtcModule, jsonProvider,
        socketOkHttpClientProvider, 2))
    meetingModelMapperProvider = DoubleCheck.provider(ServiceFactory(rtcModule, jsonProvider, 1))
    // This JanusSocketFactory call takes rtcModule, where the other two take schedulerProvider,
    // and builds the SocketIo-based meeting connection.
    val meetingConnectionProvider = DoubleCheck.provider(JanusSocketFactory<Any>(rtcModule,
        socketIoProvider, meetingModelMapperProvider, belmeVanServerConnectionProvider))
    // Selector 0 builds the MeetingServerConnection. It shares the model mapper, the stats mapper
    // and the BelmeVan connection with the connections it wraps.
    roomSessionProvider = DoubleCheck.provider(RtcConnectionFactory(schedulerProvider,
        roomControllerProvider, meetingConnectionProvider, meetingModelMapperProvider,
        rtcStatsMapperProvider, belmeVanServerConnectionProvider, 0))
    audioRouterProvider = DoubleCheck.provider(ConnectivityFactory(schedulerProvider,
        appContextProvider, 0))
    eventMapperProvider = DoubleCheck.provider(FirebirdServiceFactory(groupModule,
        jsonProvider, 0))
    // The ConnectivityManager (selector 1) feeds both the bandwidth observer (selector 2) and the
    // network-state object (selector 3), which NetworkObserver then combines.
    connectivityManagerProvider = DoubleCheck.provider(ConnectivityFactory(schedulerProvider,
        appContextProvider, 1))
    networkBandwidthObserverProvider = DoubleCheck.provider(ConnectivityFactory(
        schedulerProvider, connectivityManagerProvider, 2))
    val networkStateProvider = DoubleCheck.provider(ConnectivityFactory<Any>(schedulerProvider,
        connectivityManagerProvider, 3))
    callStateMonitorProvider = DoubleCheck.provider(SocketServiceFactory(schedulerProvider,
        networkBandwidthObserverProvider, networkStateProvider))
    participantMapperProvider = DoubleCheck.provider(ConnectivityFactory(schedulerProvider,
        resourcesProvider, 4))
    emojiConverterProvider = DoubleCheck.provider(RepositoryFactory(repositoryModule,
        jsonProvider, 0))
    // All eight inputs are cached, so once this object is built, the meeting uses the same room
    // session, resolver and mappers for the life of the component.
    callServiceHelperProvider = DoubleCheck.provider(CallServiceHelperFactory(
        roomSessionProvider, audioRouterProvider, jsonResourceMapperProvider,
        eventMapperProvider, deviceInfoProvider, callStateMonitorProvider,
        participantMapperProvider, emojiConverterProvider))
    // The meeting store goes, together with the general store, into MeetingPreferences.
    meetingPreferenceStoreProvider = PreferencesFactory(appContextProvider, jsonProvider, 0)
    mediaControllerProvider = DoubleCheck.provider(ConsentDependencyProvider(
        preferenceStoreProvider, meetingPreferenceStoreProvider, firebirdApiProvider))
    notificationMapperProvider = DoubleCheck.provider(RepositoryFactory(repositoryModule,
        resourcesProvider, 1))
    // Not cached: every get() on this provider builds a new MeetingInteractor2. The single shared
    // instance comes from conferenceUiProvider, which wraps this provider.
    // ViewModelFactory takes the repository under its interface type.
    @Suppress("UNCHECKED_CAST")
    presenterFactoryProvider = ViewModelFactory(
        authRepositoryProvider as Provider<repository.AuthRepository>,
        calendarRepositoryProvider, conferenceHelperProvider, callServiceHelperProvider,
        mediaControllerProvider, notificationMapperProvider)
    // The cast relies on MeetingInteractor2 being usable as MeetingInteractor. Every
    // MeetingInteractor injected here is the one cached presenter.
    @Suppress("UNCHECKED_CAST")
    conferenceUiProvider =
        DoubleCheck.provider(presenterFactoryProvider) as Provider<MeetingInteractor>
    // The two notification managers come from the same module and Context, selected by 0 and 1.
    // NotificationMapper2 takes both.
    notificationManagerCompatProvider = DoubleCheck.provider(NotificationServicesFactory(
        notificationModule, appContextProvider, 0))
    notificationManagerProvider = DoubleCheck.provider(NotificationServicesFactory(
        notificationModule, appContextProvider, 1))
    notificationMapper2Provider = DoubleCheck.provider(CallSessionFactory(notificationModule,
        appContextProvider, authRepositoryProvider, notificationManagerCompatProvider,
        notificationManagerProvider))
    // Receives presenterFactoryProvider, the uncached provider, rather than conferenceUiProvider.
    notificationsObserverProvider = DoubleCheck.provider(MeetingNotificationFactory(
        notificationModule, notificationMapper2Provider, presenterFactoryProvider))
    // VolumeChangeObserver receives the cached presenter.
    volumeChangeObserverProvider = DoubleCheck.provider(TelecomFactory(listenerModule,
        appContextProvider, conferenceUiProvider, 2))
    val accountEmptyFactory = EmptyFactory.create()
    accountRepositoryProvider = DoubleCheck.provider(AccountRepositoryFactory(systemProvider,
        tokenStoreProvider, accountEmptyFactory))
    // Logout uses both the account repository and the auth repository.
    logoutHelperProvider = DoubleCheck.provider(LogoutActionFactory(accountRepositoryProvider,
        authRepositoryProvider))
    // InteractorFactory selector 0 yields ProfileInteractor here. Selector 1 below yields
    // SettingsInteractor from a different set of inputs.
    profileInteractorProvider = DoubleCheck.provider(InteractorFactory(authRepositoryProvider,
        calendarRepositoryProvider, logoutHelperProvider, 0))
    isLoggedInUseCaseProvider =
        DoubleCheck.provider(IsLoggedInUseCaseFactory(accountRepositoryProvider))
    settingsInteractorProvider = DoubleCheck.provider(InteractorFactory(mediaControllerProvider,
        isLoggedInUseCaseProvider, logoutHelperProvider, 1))
    // MeetingDialogMapper built from the repository module, the Context and resources.
    conferenceDataMapperProvider = DoubleCheck.provider(MeetingNotificationFactory(
        repositoryModule, appContextProvider, resourcesProvider))
    uiCalendarDataMapperProvider = DoubleCheck.provider(RepositoryFactory(repositoryModule,
        resourcesProvider, 2))
    // A separate builder from NetworkModule that uses resources. It is not the one used for
    // okHttpClientProvider.
    httpClientBuilderProvider = DoubleCheck.provider(OkHttpBuilderFactory(networkModule,
        resourcesProvider))
    loggerProvider = DoubleCheck.provider(LoggerFactory.create())
    eventSinkProvider = DoubleCheck.provider(EventSinkFactory.create())
  }

  /**
   * Builds a new AttendeeServiceImpl on each call around the shared MeetingViewModel and
   * MeetingPreferences. Only the wrapper is per injection.
   */
  private fun conferenceHelper2(): AttendeeServiceImpl {
    // On a cold component, the first get() on callServiceHelperProvider builds the whole meeting
    // graph, from sockets up to the room session.
    return AttendeeServiceImpl(callServiceHelperProvider.get(),
        mediaControllerProvider.get())
  }

  /**
   * Builds a new MeetingConfigInteractor2 on each call. Its three inputs are cached, so all
   * instances share state.
   */
  private fun conferenceHelper(): MeetingConfigInteractor2 {
    // AudioDeviceController is requested first, so on a cold component it and the telecom objects
    // are built before MeetingViewModel.
    return MeetingConfigInteractor2(conferenceHelperProvider.get(), callServiceHelperProvider.get(),
        mediaControllerProvider.get())
  }

  /**
   * Injecting again assigns the same cached wrapper.
   */
  override fun injectCallConnectionService(service: CallConnectionService) {
    service.telecomManagerWrapper = callConnectionHelperProvider.get()
  }

  /**
   * All four values are cached, so every HomeFragment gets the same builder, token repository,
   * logger and event sink.
   */
  override fun injectHomeFragment(fragment: HomeFragment) {
    fragment.okhttpClientBuilder = httpClientBuilderProvider.get()
    fragment.calendarTokenProvider = refreshTokenRepositoryProvider.get()
    fragment.calendarModuleLogger = loggerProvider.get()
    fragment.calendarModuleAnalytics = eventSinkProvider.get()
  }

  /**
   * meetingInteractor is the cached presenter. meetingConfigInteractor and ralvoTor are new
   * objects on each injection but sit on the same shared state.
   */
  override fun injectConferenceConnectionService(service: ConferenceConnectionService) {
    service.meetingInteractor = conferenceUiProvider.get()
    service.meetingConfigInteractor = conferenceHelper()
    service.ralvoTor = conferenceHelper2()
    service.notificationMapper = notificationMapper2Provider.get()
    service.notificationsObserver = notificationsObserverProvider.get()
    service.volumeChangeObserver = volumeChangeObserverProvider.get()
  }

  /**
   * The three interactors are cached and shared with AppViewModelFactory. Only ActivityDataMapper
   * is new on each call.
   */
  override fun injectSettingsFragment(factory: SettingsViewModelFactory) {
    // Result unused; the call only triggers the provider.
    appContextProvider.get()
    factory.isLoggedInUseCase = isLoggedInUseCaseProvider.get()
    factory.settingsInteractor = settingsInteractorProvider.get()
    factory.profileInteractor = profileInteractorProvider.get()
    val context = appContextProvider.get()
    factory.activityDataMapper = ActivityDataMapper(context)
  }

  /**
   * Mixes cached and per-call values. LoginInteractor2, ActivityDataMapper, UiLoginDataMapper and
   * the two helper results are new on each injection. The rest are shared instances.
   */
  override fun injectMainActivity(factory: AppViewModelFactory) {
    // Result unused; the call only triggers the provider.
    appContextProvider.get()
    factory.resourcesProvider = resourcesProvider.get()
    factory.meetingInteractor = conferenceUiProvider.get()
    factory.meetingConfigInteractor = conferenceHelper()
    factory.attendeeInteractor = conferenceHelper2()
    factory.profileInteractor = profileInteractorProvider.get()
    // Created inline from the cached auth and account repositories, so each factory gets its own
    // LoginInteractor2.
    factory.loginInteractor = LoginInteractor2(authRepositoryProvider.get(),
        accountRepositoryProvider.get())
    factory.settingsInteractor = settingsInteractorProvider.get()
    factory.isLoggedInUseCase = isLoggedInUseCaseProvider.get()
    factory.conferenceDataMapper = conferenceDataMapperProvider.get()
    val context = appContextProvider.get()
    factory.activityDataMapper = ActivityDataMapper(context)
    // Result unused; the call only triggers the provider.
    emojiConverterProvider.get()
    val loginContext = appContextProvider.get()
    factory.uiLoginDataMapper = UiLoginDataMapper(loginContext)
    // Cached, unlike the login and activity mappers.
    factory.uiCalendarDataMapper = uiCalendarDataMapperProvider.get()
    factory.notificationsMapper = notificationMapperProvider.get()
    factory.eglBase = eglBaseProvider.get()
  }

  /**
   * Collects the modules. Only appModule has a setter, so every other module always gets the
   * default created in build().
   */
  public class Builder internal constructor() {
    private var appModule: AppModule? = null

    private var serviceModule: ModuleHolder? = null

    private var networkModule: NetworkModule? = null

    private var notificationModule: NotificationModule? = null

    private var repositoryModule: ModuleHolder? = null

    private var groupModule: BatchLimits? = null

    private var schedulerProvider: ModuleHolder? = null

    private var rtcModule: RtcModule? = null

    private var listenerModule: CallModule? = null

    /**
     * Returns this so the call can be chained into build().
     */
    public fun appModule(appModule: AppModule): Builder {
      this.appModule = appModule
      return this
    }

    /**
     * Fails if appModule was never set. Every other null module is replaced by a default, so the
     * !! operators in the return cannot throw.
     */
    public fun build(): AppComponent {
      // Throws IllegalStateException naming AppModule when appModule is still null.
      Preconditions.checkBuilderRequirement(appModule, AppModule::class.java)
      if (serviceModule == null) {
        // ModuleHolder fills three roles, told apart only by the integer passed: 1 for
        // serviceModule, 3 for repositoryModule and 2 for schedulerProvider.
        this.serviceModule = ModuleHolder(1)
      }
      if (networkModule == null) {
        this.networkModule = NetworkModule()
      }
      if (notificationModule == null) {
        this.notificationModule = NotificationModule()
      }
      if (repositoryModule == null) {
        this.repositoryModule = ModuleHolder(3)
      }
      if (groupModule == null) {
        this.groupModule = BatchLimits(1)
      }
      if (schedulerProvider == null) {
        this.schedulerProvider = ModuleHolder(2)
      }
      if (rtcModule == null) {
        this.rtcModule = RtcModule()
      }
      if (listenerModule == null) {
        this.listenerModule = CallModule()
      }
      // Each build() call creates a new component with its own DoubleCheck caches, so instances
      // are shared only within one component.
      return DaggerApplicationComponent(appModule!!, serviceModule!!, networkModule!!,
          notificationModule!!, repositoryModule!!, groupModule!!, schedulerProvider!!,
          rtcModule!!, listenerModule!!)
    }
  }

  /**
   * Entry point: builder().appModule(...).build().
   */
  public companion object {
    @JvmStatic
    public fun builder(): Builder {
      return Builder()
    }
  }
}
