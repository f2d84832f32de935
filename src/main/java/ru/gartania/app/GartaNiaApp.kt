/*
 * Creates the AppContainer once at startup; other code can read it but not replace it.
 */
package ru.gartania.app

import android.app.Application
import ru.gartania.app.data.AppContainer

class GartaNiaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
