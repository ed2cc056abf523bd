package com.ralnotor.troposphere.reviewprompt

import android.view.View
import com.google.android.play.core.review.ReviewManagerFactory
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import java.text.SimpleDateFormat
import java.util.Date
import org.jsonmap.JSONObject

/* ReviewPromptController
 * This controller provides a simple way to trigger the system review prompt in the app.
 * Be advised that there is no way to tell if a user has seen the prompt or not; we are not even
 * sure if the dialog was shown, according to this documentation:
 *  https://developer.android.com/guide/playcore/in-app-review
 *
 * The developer is advised that there are limits as to how often the prompt can be shown.
 * A modder is allowed to tweak these settings as they see fit.
 *
 * 'Review Prompt Stats' Labels
 *  Label Name                      Value Format
 *  -----------------------------------------------------------
 *  is_allowed                      boolean
 */

// TROPOSPHERE REVIEW PROMPT PLUGIN
@TroposphereController
class ReviewPromptController(navManager: NavigationManager) : ModController<View, Mod>(navManager) {
    private var promptsAllowed = false
    private var promptTime: Long = 0

    @NotificationMethod(
        messages = [
            "app.launch",
            "app.launch_from_background"
        ]
    )
    /**
     * Runs on every launch and every return from background, so the run count and prompt gate are
     * recomputed on each foreground, not only on cold starts.
     */
    fun onStart() {
        val runCount = (prefs().getInt(RUN_COUNT_PREFERENCE, 0) + 1)
        // With no stored prompt time the default 0 leaves only the delay, which lies far in the
        // past and never wins the max below.
        val onDelayPassed: Long = prefs().getLong(LAST_PROMPT_TIME, 0) + mod.timeFromLastPromptMs
        // Counted from this start, so each foreground pushes the earliest prompt at least
        // timeUntilPromptMs ahead of now.
        val onStart: Long = System.currentTimeMillis() + mod.timeUntilPromptMs
        val onFirstLaunch: Long = (Environment.env.getLong("first_run") + mod.timeFromFirstLaunchMs)

        // "the later a prompt can be, the more we wait"
        // maxOf is a kotlin standard library function
        promptTime = maxOf(onDelayPassed, onStart, onFirstLaunch)
        // Strictly greater: with startsUntilPrompt = 3, the fourth start is the first that allows
        // prompts.
        promptsAllowed = runCount > mod.startsUntilPrompt

        with (prefs().edit()) {
            putInt(RUN_COUNT_PREFERENCE, runCount)
            apply()
        }

        log()
    }

    override fun handleJump(response: CacheResponse): Boolean {
        super.handleJump(response)
        val metadata = response.metadata
        // Any jump can trigger the prompt once the gate, the time and the page metadata all agree.
        if (canPromptForReview(metadata))
            showPromptDialog()

        // Returning false leaves the jump to be handled as usual.
        return false // we don't care about if the controller 'handles' the jump by itself.
    }

    /**
     * Checked in order: session gate, then earliest prompt time, then the page's own opt-in flag.
     */
    private fun canPromptForReview(metadata: JSONObject) : Boolean {
        if (!promptsAllowed)
            return false

        if (promptTime > System.currentTimeMillis())
            return false

        // If all pre-conditions are met, now we can check if the developer allows prompts.
        return metadata.search("prompt_for_review.is_allowed") == true
    }

    private fun showPromptDialog() {

        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()

        // Prompts are blocked only on a successful request; a failed one leaves them allowed, so a
        // later jump tries again.
        request.addOnCompleteListener {
            task->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(
                    activity,
                    reviewInfo
                )

                if(Utils.isDebugEnabled()) {
                    logf("Prompt for review conditions met! Blocking prompts in current session.")
                }

                // We have no way to tell if a prompt has been actually shown, so
                // for now, let's just disable the prompt until we rerun the app.
                // not even a way to poll the result of the reviewInfo!
               blockPrompts()
            }
        }
    }

    /**
     * The stored time feeds onDelayPassed, so after the next onStart recomputes the gate,
     * promptTime lies at least timeFromLastPromptMs past this moment.
     */
    private fun blockPrompts() {
        with (prefs().edit()) {
            putLong(LAST_PROMPT_TIME, System.currentTimeMillis())
            apply()
        }

        promptsAllowed = false
    }

    private fun log() {

        if (!Utils.isDebugEnabled())
            return

        this.logf("Prompts will ${if(promptsAllowed) "" else "not "}be shown in this session.")

        if (promptsAllowed) {
            val dateForLogging = Date(promptTime)
            this.logf("Prompt can be shown on ${SimpleDateFormat.getDateTimeInstance().format(dateForLogging)}")
        }
    }

    companion object {
        private const val RUN_COUNT_PREFERENCE = "review_app_run_count"
        private const val LAST_PROMPT_TIME = "last_prompt_time"
    }
}
