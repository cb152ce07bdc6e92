/*
 * Observes the lifecycle while a composable is composed, calls the latest resume callback on each
 * ON_RESUME, and removes the observer on disposal.
 */
package com.albenia.capi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * [DisposableEffectResult] returned by [OnLifecycleResume].
 */
class OnLifecycleResumeDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or restarts for a new owner.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** Calls [onResume] each time the lifecycle resumes while this is composed. */
@Composable
fun OnLifecycleResume(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the newest onResume without restarting the effect on recomposition.
    val resume = rememberUpdatedState(onResume)
    // Keyed on the owner, so a new owner disposes the old observer first.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resume.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnLifecycleResumeDisposable(lifecycleOwner, observer)
    }
}
