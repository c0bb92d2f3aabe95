package com.melvirio.facialanalysis.ui.screens.onboarding;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.jvm.functions.Function1;

// OnboardingScreen13's LazyColumn content, handed on to onboardingScreen13Items
public final class OnboardingScreen13ListContent implements Function1 {
    public final MutableState state;
    public final List firstList;
    public final List secondList;
    public final List thirdList;
    public final List fourthList;

    public OnboardingScreen13ListContent(MutableState mutableState, List list, List list2, List list3, List list4) {
        this.state = mutableState;
        this.firstList = list;
        this.secondList = list2;
        this.thirdList = list3;
        this.fourthList = list4;
    }

    @Override
    public final Object invoke(Object obj) {
        // Casts the argument to LazyListScope, so any other argument type throws
        // ClassCastException. The state and the four lists are passed on in constructor order.
        return OnboardingScreen13Kt.onboardingScreen13Items(this.state, this.firstList, this.secondList, this.thirdList, this.fourthList, (LazyListScope) obj);
    }
}
