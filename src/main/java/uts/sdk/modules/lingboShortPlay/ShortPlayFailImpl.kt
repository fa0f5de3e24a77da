/*
 * The uni error this module reports through fail and complete: its subject, the code and the text
 * that ShortPlayErrors holds for it. errMsg stays writable, since openShortPlay appends the reason.
 */
package uts.sdk.modules.lingboShortPlay

import io.dcloud.uts.UniError

open class ShortPlayFailImpl(errCode: Number) : UniError() {
	init {
		this.errSubject = UniErrorSubject;
		this.errCode = errCode;
		this.errMsg = ShortPlayErrors[errCode] ?: "";
	}
}
