package com.ralnotor.troposphere.thoughtindustries

import com.ralnotor.troposphere.interfaces.ConfigUrl

/** The module config: the learning site's JWT sign-in, its pages, the courses list and the login prompt. */
class Mod {
    @ConfigUrl(path = "jwt_generator_url")
    lateinit var jwtGeneratorUrl: String

    @ConfigUrl(path = "jwt_access_url")
    lateinit var jwtAccessUrl: String

    @ConfigUrl(path = "course_url")
    lateinit var courseUrl: String

    @ConfigUrl(path = "overview_url")
    lateinit var overviewUrl: String

    @ConfigUrl(path = "dashboard_url")
    lateinit var dashboardUrl: String

    @ConfigUrl(path = "courses_list_url")
    lateinit var coursesListUrl: String

    @ConfigUrl(path = "login_prompt_template_url")
    lateinit var loginPromptTemplateUrl: String
}
