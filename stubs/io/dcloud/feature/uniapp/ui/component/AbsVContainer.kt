/* Stand-in for the uni-app host's parent container, which no registry serves; the plug-in only passes it on. */
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
