/* Stand-in for androidx.fragment's FragmentActivity, which Maven Central does not serve: a plain Activity. */
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()
