/*
 * Carries one OkHttpClient.Builder, given at construction and exposed read-only.
 */
package network.modules

import okhttp3.OkHttpClient

class OkHttpBuilderHolder(val okHttpBuilder: OkHttpClient.Builder)
