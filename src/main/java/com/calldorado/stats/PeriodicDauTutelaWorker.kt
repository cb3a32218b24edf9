package com.calldorado.stats

import android.content.Context
import androidx.work.WorkerParameters

/** Once a day, writes a daily-active mark for the QoS framework to the SDK log. */
class PeriodicDauTutelaWorker(context: Context, params: WorkerParameters) : PeriodicDauWorker(context, params) {

    companion object {
        fun schedule(context: Context) = scheduleDaily(context, PeriodicDauTutelaWorker::class.java)
    }
}
