// Stand-in for the Live2D renderer's file access: keeps the folder the model files are read from.
package com.lanvavel.moonlight.live2d.utils

import android.content.Context

object FileManager {
    var rootPath = ""
        private set

    @JvmStatic
    fun init(context: Context, rootPath: String) {
        this.rootPath = rootPath
    }
}
