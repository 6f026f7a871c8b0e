/*
 * Wires the calendar module's dependencies by hand. A Builder collects the context holder, the
 * OkHttp builder holder and the auth module, and the constructor turns them into a chain of
 * providers. A view model request reaches the cached interactor, which pulls three cached REST
 * services. The service factory builds each service over the host's OkHttp builder, and the
 * calendar and host services also get the token interceptor.
 */
package app.calendar3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.api.mapper.ApiMapper
import app.api.mapper.LoginDataMapper
import app.calendar.CalendarDialogs
import app.di.context.ContextHolder
import auth.interceptors.ApiTokenInterceptor
import auth2.AuthRepository
import calendar.profile.ProfileInteractor
import calendar.ui.viewmodel.CalendarFragmentViewModel
import com.google.gson.Gson
import dagger.internal.DoubleCheck
import dagger.internal.Preconditions
import javax.inject.Provider
import meetingapi.MeetingApiRepository
import net.evvotec.calendar.data.datasource.rest.CalendarApi
import net.evvotec.calendar.data.datasource.rest.FirebirdApi
import net.evvotec.calendar.data.datasource.rest.FirebirdHostApi
import network.modules.AuthModule
import network.modules.CoreModuleProvider
import network.modules.FirebirdApiProvider
import network.modules.GsonConverterFactoryProvider
import network.modules.OkHttpBuilderHolder
import network.modules.OkHttpClientProvider
import network.modules.RetrofitBuilderProvider
import network.modules.ServiceApiProvider
import network.modules.ServiceGeneratorProvider
import okhttp3.OkHttpClient
import retrofit2.Converter

/**
 * The calendar module's component: its REST services on the host's OkHttp builder and token
 * provider, the calendar interactor over them, and the calendar screen's view model. The services
 * and the interactor are made once per component.
 */
class DaggerCalendarComponent private constructor(
    contextHolder: ContextHolder,
    okHttpBuilderHolder: OkHttpBuilderHolder,
    authModule: AuthModule
) : CalendarComponent {

    /**
     * CoreModuleProvider picks its binding by the index. The providers are typed Any and their
     * results are cast where used, so a mismatch shows up as a ClassCastException at first use.
     */
    private val apiMapperProvider: Provider<Any> = CoreModuleProvider(authModule, 0)

    private val gsonProvider: Provider<Any> = CoreModuleProvider(authModule, 1)

    private val tokenProvider: Provider<Any> = CoreModuleProvider(authModule, 2)

    /**
     * Reads the holder's builder on every get(), so it sees whatever builder the holder has at
     * that moment.
     */
    private val okHttpBuilderProvider: Provider<OkHttpClient.Builder> =
        Provider { okHttpBuilderHolder.okHttpBuilder }

    /**
     * Properties initialise top to bottom, so this chain can use only providers declared above it.
     * The converter factory provider is wrapped in a lambda that calls its get() whenever a
     * Converter.Factory is needed.
     */
    @Suppress("UNCHECKED_CAST")
    private val serviceFactoryProvider = ServiceGeneratorProvider(
        authModule,
        RetrofitBuilderProvider(authModule, GsonConverterFactoryProvider(authModule, gsonProvider as Provider<Gson>).let { factory ->
            Provider<Converter.Factory> { factory.get() }
        }),
        OkHttpClientProvider(okHttpBuilderHolder, okHttpBuilderProvider)
    )

    /**
     * The same provider class serves two bindings chosen by its last argument. Given the token
     * source, it is cast through Provider<*> to the interceptor's provider type, and it is not
     * cached.
     */
    @Suppress("UNCHECKED_CAST")
    private val authInterceptorProvider =
        FirebirdApiProvider(authModule, tokenProvider, 0) as Provider<*> as Provider<ApiTokenInterceptor>

    /**
     * DoubleCheck.provider builds on the first get() and then returns that instance under
     * double-checked locking, so each API exists once per component.
     */
    private val firebirdApiProvider: Provider<Any> =
        DoubleCheck.provider(FirebirdApiProvider(authModule, serviceFactoryProvider, 1))

    /**
     * The calendar and host services differ only by ServiceApiProvider's index, and both receive
     * the interceptor provider.
     */
    private val calendarApiProvider: Provider<Any> =
        DoubleCheck.provider(ServiceApiProvider(authModule, serviceFactoryProvider, authInterceptorProvider, 0))

    private val hostApiProvider: Provider<Any> =
        DoubleCheck.provider(ServiceApiProvider(authModule, serviceFactoryProvider, authInterceptorProvider, 1))

    /**
     * Cached as well, so this lambda runs at most once. The host API is fetched once and shared by
     * both repositories.
     */
    private val interactorProvider: Provider<ProfileInteractor> = DoubleCheck.provider(Provider {
        val hostApi = hostApiProvider.get() as FirebirdHostApi
        ProfileInteractor(
            AuthRepository(firebirdApiProvider.get() as FirebirdApi, hostApi, LoginDataMapper()),
            MeetingApiRepository(calendarApiProvider.get() as CalendarApi, hostApi, apiMapperProvider.get() as ApiMapper)
        )
    })

    /**
     * Not cached: each get() builds new dialogs over the holder's current context.
     */
    private val dialogsProvider: Provider<CalendarDialogs> = Provider { CalendarDialogs(contextHolder.context) }

    /** The calendar module has one view model, the calendar screen's. */
    override val viewModelFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not consulted. Every call makes a new CalendarFragmentViewModel with
            // fresh dialogs and the component's single interactor.
            return CalendarFragmentViewModel(dialogsProvider.get(), interactorProvider.get()) as T
        }
    }

    /**
     * The internal constructor makes other modules start from builder(). The setters may be called
     * in any order and repeated, and the last value wins.
     */
    class Builder internal constructor() {
        private var contextHolder: ContextHolder? = null

        private var okHttpBuilderHolder: OkHttpBuilderHolder? = null

        private var authModule: AuthModule? = null

        fun setContextHolder(contextHolder: ContextHolder): Builder {
            this.contextHolder = Preconditions.checkNotNull(contextHolder)
            return this
        }

        fun setOkHttpBuilderHolder(okHttpBuilderHolder: OkHttpBuilderHolder): Builder {
            this.okHttpBuilderHolder = Preconditions.checkNotNull(okHttpBuilderHolder)
            return this
        }

        fun setAuthModule(authModule: AuthModule): Builder {
            this.authModule = Preconditions.checkNotNull(authModule)
            return this
        }

        /**
         * A missing input makes checkBuilderRequirement throw IllegalStateException naming that
         * class, so the !! below cannot fail.
         */
        fun build(): CalendarComponent {
            Preconditions.checkBuilderRequirement(contextHolder, ContextHolder::class.java)
            Preconditions.checkBuilderRequirement(okHttpBuilderHolder, OkHttpBuilderHolder::class.java)
            Preconditions.checkBuilderRequirement(authModule, AuthModule::class.java)
            return DaggerCalendarComponent(contextHolder!!, okHttpBuilderHolder!!, authModule!!)
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
