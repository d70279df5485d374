package it.agap.imum2.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RefreshTimer(private val scope: CoroutineScope) {
    private var job: Job? = null

    val isRunning: Boolean get() = job?.isActive == true

    /**
     * Start the auto-refresh timer.
     * @param intervalMinutes refresh every N minutes (0 or less = disabled)
     * @param onTick called from the timer coroutine when the timer fires
     */
    fun start(intervalMinutes: Int, onTick: () -> Unit) {
        // Stopping first ensures at most one timer job runs. A non-positive interval leaves the
        // timer stopped.
        stop()
        if (intervalMinutes <= 0) return

        job = scope.launch {
            while (isActive) {
                // The first tick comes one full interval after start, not immediately. For
                // example, 5 minutes is 300,000 ms.
                delay(intervalMinutes * 60_000L)
                if (isActive) {
                    onTick()
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun restart(intervalMinutes: Int, onTick: () -> Unit) {
        start(intervalMinutes, onTick)
    }
}
