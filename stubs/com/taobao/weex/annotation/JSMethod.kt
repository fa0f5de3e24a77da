/* Stand-in for the uni-app host's annotation that marks a component method callable from JS. */
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
