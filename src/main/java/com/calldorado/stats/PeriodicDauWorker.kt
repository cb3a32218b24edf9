package com.calldorado.stats

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ads.AppLog
import java.util.concurrent.TimeUnit

/** A daily worker that writes a daily-active mark to the SDK log under its class name. */
abstract class PeriodicDauWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        AppLog.info(javaClass.simpleName, "daily active")
        return Result.success()
    }
}

/** Enqueues the daily work once, named after the worker; a later call keeps the work already enqueued. */
internal fun scheduleDaily(context: Context, worker: Class<out PeriodicDauWorker>) {
    val request = PeriodicWorkRequest.Builder(worker, 1, TimeUnit.DAYS).build()
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(worker.simpleName, ExistingPeriodicWorkPolicy.KEEP, request)
}
