/*
 * Holds the configured chooser title shown when sharing starts.
 */
package com.ralnotor.troposphere.shareactions

import com.ralnotor.troposphere.interfaces.ConfigString

class Mod {

    @ConfigString(path = "lang.label.android_share_with")
    lateinit var share: String
}
