package com.albenia.capi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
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

/** Calls the latest stop once for each start: [started] is cleared first, so a second call does nothing. */
internal fun stopIfNeeded(started: Ref.BooleanRef, stopDelegate: State<() -> Unit>) {
    if (!started.element) return
    started.element = false
    stopDelegate.value()
}

/**
 * Calls [onStart] while this is composed and the lifecycle is started (at once when it already
 * is), and [onStop] when the lifecycle stops or this leaves the composition.
 */
@Composable
fun OnLifecycleStartStop(onStart: () -> Unit, onStop: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val start = rememberUpdatedState(onStart)
    val stop = rememberUpdatedState(onStop)
    DisposableEffect(lifecycleOwner) {
        val started = Ref.BooleanRef()
        // Adding the observer replays ON_START for a lifecycle that is already started.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started.element) {
                    started.element = true
                    start.value()
                }
                Lifecycle.Event.ON_STOP -> stopIfNeeded(started, stop)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnLifecycleStartStopDisposable(lifecycleOwner, observer, started, stop)
    }
}
