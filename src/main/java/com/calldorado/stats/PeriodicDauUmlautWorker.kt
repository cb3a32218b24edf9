package com.calldorado.stats

import android.content.Context
import androidx.work.WorkerParameters

/** Once a day, writes a daily-active mark for the insight library to the SDK log. */
class PeriodicDauUmlautWorker(context: Context, params: WorkerParameters) : PeriodicDauWorker(context, params) {

    companion object {
        fun schedule(context: Context) = scheduleDaily(context, PeriodicDauUmlautWorker::class.java)
    }
}
