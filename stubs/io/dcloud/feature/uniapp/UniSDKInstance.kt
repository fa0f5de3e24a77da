/*
 * Stand-in for the uni-app host's page instance, which no registry serves: it holds the page's
 * context and hands each event a component emits to the host's listener.
 */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context, private val onEvent: (String, Any?) -> Unit) {
    fun fireEvent(event: String, detail: Any?) {
        onEvent(event, detail)
    }
}
