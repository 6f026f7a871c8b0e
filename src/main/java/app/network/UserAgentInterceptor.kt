/*
 * OkHttp interceptor that puts one User-Agent value on every request, replacing any existing one
 * through header(), then passes the request on down the chain.
 */
package app.network

import android.os.Build
import resources.ResourcesProvider
import com.necam.mobilemeetings.R
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserAgentInterceptor(resourcesProvider: ResourcesProvider) : Interceptor {
    private val headerName = "User-Agent"
    /**
     * Built once at construction from the app name, SDK level, manufacturer, model and version,
     * with every space turned into an underscore; a model "Pixel 7" appears as "Pixel_7".
     */
    private val userAgent = run {
        "${resourcesProvider.getString(R.string.app_name)}/Android ${Build.VERSION.SDK_INT}/${Build.MANUFACTURER} ${Build.MODEL}/" +
                "1.228.2"
    }.replace(" ", "_")

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()

        val requestWithUserAgent: Request = originalRequest.newBuilder()
            .header(headerName, userAgent)
            .build()

        return chain.proceed(requestWithUserAgent)
    }
}
