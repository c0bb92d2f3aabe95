// Stand-in for the Superwall paywall SDK (a billing service, not served by any registry here).
// It never sells anything: the subscription status only changes when the app sets it, and no
// paywall is ever shown. See README.md, "Stand-ins".
package com.superwall.sdk

import com.superwall.sdk.models.entitlements.SubscriptionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Superwall private constructor() {
    private val status = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.Inactive)

    val subscriptionStatus: StateFlow<SubscriptionStatus> get() = status

    fun setSubscriptionStatus(status: SubscriptionStatus) {
        this.status.value = status
    }

    companion object {
        val instance: Superwall by lazy { Superwall() }
    }
}
