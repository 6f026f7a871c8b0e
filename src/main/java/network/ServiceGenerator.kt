package network

/** The Retrofit service factory under the name the DI component uses. */
typealias ServiceGenerator = RetrofitServiceFactory
