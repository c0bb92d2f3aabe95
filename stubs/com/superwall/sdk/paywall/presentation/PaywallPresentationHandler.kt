// Stand-in for the Superwall paywall SDK's presentation handler (see com.superwall.sdk.Superwall).
// The stand-in presents no paywall, so no dismiss, error or skip ever happens to report.
package com.superwall.sdk.paywall.presentation

class PaywallPresentationHandler {
    fun onDismiss(handler: (info: Any, result: Any) -> Unit) {}

    fun onError(handler: (error: Throwable) -> Unit) {}

    fun onSkip(handler: (reason: Any) -> Unit) {}
}
