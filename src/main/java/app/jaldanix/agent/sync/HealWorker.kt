package app.jaldanix.agent.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Periodic self-heal: makes sure the [AgentService] foreground agent is started.
 */
class HealWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Always reports success, so WorkManager never retries or backs off here; the next period
     * simply runs it again.
     */
    override suspend fun doWork(): Result {
        AgentService.start(applicationContext)
        return Result.success()
    }
}
