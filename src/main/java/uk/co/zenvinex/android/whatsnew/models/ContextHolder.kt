package uk.co.zenvinex.android.whatsnew.models

import android.app.Activity
import android.content.Context

/**
 * Holds the application context and the resumed activity, which WhatsNewApplication sets.
 */
class ContextHolder {
    companion object {
        var context: Context? = null
        var activity: Activity? = null
    }
}
