package com.albenia.capi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * [DisposableEffectResult] returned by [OnLifecycleStartStop]. Mirrors the
 * resume helper's disposable.
 */
class OnLifecycleStartStopDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val started: Ref.BooleanRef,
    private val stopDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    /**
     * The observer is removed before stopping, so no later lifecycle event can change started
     * while it is checked here.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // If still started when disposed, stop here.
        stopIfNeeded(started, stopDelegate)
    }
}
