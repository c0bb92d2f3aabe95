// Stand-in for the Superwall paywall SDK's subscription status (see com.superwall.sdk.Superwall).
package com.superwall.sdk.models.entitlements

sealed class SubscriptionStatus {
    object Active : SubscriptionStatus()
    object Inactive : SubscriptionStatus()
}
