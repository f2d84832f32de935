/*
 * Defines each navigation destination by its route pattern. Destinations whose pattern has a brace
 * placeholder also provide of(), which fills that slot to build the concrete path to navigate to.
 */
package ru.gartania.app.presentation.navigation

/** Маршруты навигации. */
sealed class Routes(val route: String) {
    data object Onboarding : Routes("onboarding")

    data object Verify : Routes("verify")

    data object Home : Routes("home")
    data object Pick : Routes("pick")
    /**
     * of("a1") gives "capture/a1", which fills the {sceneId} slot of the pattern; the id is
     * inserted as is, without escaping.
     */
    data object Capture : Routes("capture/{sceneId}") {
        fun of(sceneId: String) = "capture/$sceneId"
    }

    data object Folder : Routes("folder/{folderId}") {
        fun of(folderId: String) = "folder/$folderId"
    }

    data object Chat : Routes("chat")

    data object About : Routes("about")

    data object Web : Routes("web")

    data object Done : Routes("done/{folderId}") {
        fun of(folderId: String) = "done/$folderId"
    }
}
