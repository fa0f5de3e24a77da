/* Stand-in for the player SDK's video surface (com.tencent.rtmp.ui, served by no registry here): a plain View, since nothing is rendered. */
package com.tencent.rtmp.ui

import android.content.Context
import android.view.View

class TXCloudVideoView(context: Context) : View(context) {
    fun onDestroy() {
    }
}
