/*
 * Asks the view model whether an update may start and, if so, launches the Play update flow on the
 * main thread. When sending the update intent fails, it logs the error and starts the whole check
 * again through the view model.
 */
package app.main.update

import android.app.Activity
import android.content.IntentSender
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CheckAppUpdateCoroutine(
    private val viewModel: MainActivityViewModel,
    private val appUpdateInfo: AppUpdateInfo,
    private val appUpdateManager: AppUpdateManager,
    private val activity: Activity,
    private val retryCount : Int
) {
    suspend fun run() {
        if (viewModel.checkFlexibleUpdateAllowed(appUpdateInfo)) {
            // launch returns at once, so run finishes before the flow starts. Main is used because
            // the flow starts an activity from the given one.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        1,
                        activity,
                        108
                    )
                } catch (e: IntentSender.SendIntentException) {
                    viewModel.logger.log("App update failed, retry #${retryCount}", e)
                    // Retries stop at attempt 3: a failure at retry 2 asks again with 3, and a
                    // failure at 3 only logs.
                    if (retryCount < 3) {
                        viewModel.checkForAppUpdate(activity, retryCount+1)
                    }
                }
            }
        }
    }
}
