/*
 * Restarts MainActivity by finishing it and starting its current intent again. It reaches the
 * activity back through the like chain.
 */
package tv.dorsalia.rabbletv.view.main

class RestartActivityRunnable(private val resultConsumer: CreateLikeResultConsumer) : Runnable {
    override fun run() {
        val activity = resultConsumer.teamsListener.fanTeams.takesListener.likeConsumer.activity
        // The intent is read before finish so the same launch data is reused.
        val intent = activity.getIntent()
        activity.finish()
        activity.startActivity(intent)
    }
}
