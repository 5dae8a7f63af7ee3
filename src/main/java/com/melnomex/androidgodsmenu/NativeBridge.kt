package com.melnomex.androidgodsmenu

/**
 * JNI entry points of the native mod library, which supplies the feature list and the icons and
 * applies the choices made in the menu.
 */
object NativeBridge {

    init {
        System.loadLibrary("androidgodsmenu")
    }

    /** Entries of the form name|type|..., as FeatureViewModel parses them. */
    external fun getFeatureList(): Array<String>

    external fun toggleFeature(name: String, enabled: Boolean)

    external fun setSliderValue(name: String, value: Float)

    external fun setTextValue(name: String, value: Float)

    external fun getIconBase64(): String

    external fun getMenuIconBase64(): String
}
