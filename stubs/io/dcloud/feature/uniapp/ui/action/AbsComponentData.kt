/* Stand-in for the uni-app host's component data, which no registry serves; the plug-in only passes it on. */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
