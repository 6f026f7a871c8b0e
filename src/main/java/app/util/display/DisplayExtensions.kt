package app.util.display

import android.content.Context
import android.content.res.Configuration

/** True while the current configuration is in landscape orientation. */
fun Context.isLandscape(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
