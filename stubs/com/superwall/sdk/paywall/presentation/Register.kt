// Stand-in for the Superwall paywall SDK's placement registration (see com.superwall.sdk.Superwall).
// No paywall can be shown here: like an ungated placement, the feature block is posted to the main
// thread. It is the app's own check of the subscription status that decides whether to go on.
package com.superwall.sdk.paywall.presentation

import android.os.Handler
import android.os.Looper
import com.superwall.sdk.Superwall

fun Superwall.register(
    event: String,
    params: Map<String, Any>? = null,
    handler: PaywallPresentationHandler? = null,
    feature: (() -> Unit)? = null,
) {
    Handler(Looper.getMainLooper()).post { feature?.invoke() }
}
