/* Stand-in for the uni-app host's annotation that binds a component prop to its setter. */
package com.taobao.weex.ui.component

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WXComponentProp(val name: String)
