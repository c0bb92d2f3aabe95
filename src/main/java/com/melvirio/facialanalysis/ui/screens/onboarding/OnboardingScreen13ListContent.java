/*
 * Holds the section-visibility state and four content lists, and when invoked with a LazyListScope
 * passes all five plus that scope to onboardingScreen13Items, returning whatever that call
 * returns. The fields are final and set only in the constructor, so every invocation works with
 * the same state and list references.
 */
package com.melvirio.facialanalysis.ui.screens.onboarding;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.jvm.functions.Function1;

// OnboardingScreen13's LazyColumn content, handed on to onboardingScreen13Items
public final class OnboardingScreen13ListContent implements Function1 {
    public final MutableState visibleSections;
    public final List gradientHighlights;
    public final List metricsLeft;
    public final List metricsRight;
    public final List improvements;

    public OnboardingScreen13ListContent(MutableState visibleSections, List gradientHighlights, List metricsLeft, List metricsRight, List improvements) {
        this.visibleSections = visibleSections;
        this.gradientHighlights = gradientHighlights;
        this.metricsLeft = metricsLeft;
        this.metricsRight = metricsRight;
        this.improvements = improvements;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a LazyListScope; anything else fails the cast with a
        // ClassCastException.
        return OnboardingScreen13Kt.onboardingScreen13Items(this.visibleSections, this.gradientHighlights, this.metricsLeft, this.metricsRight, this.improvements, (LazyListScope) obj);
    }
}
