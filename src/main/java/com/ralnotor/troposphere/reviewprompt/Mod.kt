package com.ralnotor.troposphere.reviewprompt

import com.ralnotor.troposphere.interfaces.ConfigInteger

/**
 * The module config: starts before prompts are allowed, and the waits (seconds in the config):
 * after a start, after the last prompt and after the first launch.
 */
class Mod {
    @ConfigInteger(path = "starts_until_prompt", isOptional = true)
    var startsUntilPrompt: Int = 0

    @ConfigInteger(path = "time_until_prompt", isOptional = true, multiplier = 1000)
    var timeUntilPromptMs: Long = 0

    @ConfigInteger(path = "time_from_last_prompt", isOptional = true, multiplier = 1000)
    var timeFromLastPromptMs: Long = 0

    @ConfigInteger(path = "time_from_first_launch", isOptional = true, multiplier = 1000)
    var timeFromFirstLaunchMs: Long = 0
}
