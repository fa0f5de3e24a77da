/*
 * Stand-in for the uni-app host's component base (io.dcloud.uts.component), which no registry
 * serves. The host mounts a component: mount() calls NVLoad, keeps the view as `$el` and calls
 * NVLoaded; unmount() calls NVUnloaded. `$emit` hands each event to the UniSDKInstance.
 */
package io.dcloud.uts.component

import android.content.Context

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T>(
    val instance: UniSDKInstance,
    val parent: AbsVContainer<*>,
    val componentData: AbsComponentData<*>
) {
    var `$el`: T? = null

    val `$androidContext`: Context?
        get() = instance.context

    fun `$emit`(event: String, detail: Any?) {
        instance.fireEvent(event, detail)
    }

    /** Tells the page that a prop changed; the stand-in page has no watchers. */
    fun `$componentWatchDispatch`(name: String, value: Any?) {
    }

    abstract fun NVLoad(): T

    open fun NVLoaded() {
    }

    open fun NVUnloaded() {
    }

    /** Host side: builds and attaches the component's view. */
    fun mount(): T {
        val view = NVLoad()
        `$el` = view
        NVLoaded()
        return view
    }

    /** Host side: the page goes away. */
    fun unmount() {
        NVUnloaded()
    }
}
