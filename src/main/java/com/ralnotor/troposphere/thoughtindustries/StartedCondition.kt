/*
 * Matches a course when its "Id" value is in the given started list, compared with equals.
 */
package com.ralnotor.troposphere.thoughtindustries

import org.jsonmap.JSONObject

class StartedCondition(val started: List<Any>) : Condition {
    override fun isValid(course: JSONObject): Boolean {
        return started.contains(course.get("Id"))
    }
}
