/*
 * Builds the app's Compose navigation graph and the activity that hosts it. GartaNiaNav gets one
 * AppViewModel, reads the onboarding flag from it, and picks Home or Onboarding as the start
 * screen once that flag is known. Every screen that takes the view model gets this same instance,
 * so they all share its state. The screen callbacks only move around the back stack, while saving
 * and the onboarding flag go through the view model.
 */
package ru.gartania.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.gartania.app.presentation.navigation.Routes
import ru.gartania.app.presentation.screens.AboutScreen
import ru.gartania.app.presentation.screens.CaptureScreen
import ru.gartania.app.presentation.screens.ChatScreen
import ru.gartania.app.presentation.screens.DoneScreen
import ru.gartania.app.presentation.screens.FolderScreen
import ru.gartania.app.presentation.screens.HomeScreen
import ru.gartania.app.presentation.screens.OnboardingScreen
import ru.gartania.app.presentation.screens.PickScreen
import ru.gartania.app.presentation.screens.VerifyScreen
import ru.gartania.app.presentation.screens.WebSnapshotScreen
import ru.gartania.app.presentation.theme.GartaNiaTheme
import ru.gartania.app.presentation.vm.AppViewModel
import ru.gartania.app.presentation.vm.AppViewModelFactory

@Composable
fun GartaNiaNav(app: GartaNiaApp) {
    // The factory builds the view model from the application's container, and it is scoped to the
    // nearest owner outside the NavHost, so every destination shares it.
    val vm: AppViewModel = viewModel(factory = AppViewModelFactory(app.container))
    // A null start value tells "not read yet" apart from false, so a returning user is never sent
    // to Onboarding by mistake.
    val onboardingDone by vm.onboardingDone.collectAsStateWithLifecycle(initialValue = null)

    val nav = rememberNavController()
    val done = onboardingDone ?: return  // ждём, пока флаг будет прочитан
    // For example, a stored true starts at Home, and false starts at Onboarding.
    val startDest = if (done) Routes.Home.route else Routes.Onboarding.route

    NavHost(navController = nav, startDestination = startDest, modifier = Modifier.fillMaxSize()) {

        composable(Routes.Onboarding.route) {
            // The flag is marked complete first, then Onboarding is popped inclusively, so Back
            // from Home leaves the app instead of going back to onboarding.
            OnboardingScreen(onFinished = {
                vm.completeOnboarding()
                nav.navigate(Routes.Home.route) { popUpTo(Routes.Onboarding.route) { inclusive = true } }
            })
        }

        composable(Routes.Home.route) {
            HomeScreen(vm, onFix = { nav.navigate(Routes.Pick.route) },
                onOpenFolder = { id -> nav.navigate(Routes.Folder.of(id)) },
                onAbout = { nav.navigate(Routes.About.route) },
                onVerify = { nav.navigate(Routes.Verify.route) })
        }

        composable(Routes.Pick.route) {
            // The scene ids "chat" and "dispute" have their own routes, and any other id opens
            // Capture with that id as the route argument.
            PickScreen(onBack = { nav.popBackStack() }, onScene = { scene ->
                when (scene.id) {
                    "chat" -> nav.navigate(Routes.Chat.route)
                    "dispute" -> nav.navigate(Routes.Web.route)
                    else -> nav.navigate(Routes.Capture.of(scene.id))
                }
            })
        }

        composable(Routes.Capture.route, arguments = listOf(navArgument("sceneId") { type = NavType.StringType })) { e ->
            val scene = e.arguments?.getString("sceneId") ?: ""
            // After a save, the stack is popped back to Home (which stays), so Back from Done
            // returns to Home and skips Pick and Capture.
            CaptureScreen(scene, vm, onBack = { nav.popBackStack() },
                onSaved = { id -> nav.navigate(Routes.Done.of(id)) { popUpTo(Routes.Home.route) } })
        }

        composable(Routes.Chat.route) {
            // Uses the same save and back-stack rule as Capture.
            ChatScreen(vm, onBack = { nav.popBackStack() },
                onSaved = { id -> nav.navigate(Routes.Done.of(id)) { popUpTo(Routes.Home.route) } })
        }

        composable(Routes.Web.route) {
            // Uses the same save and back-stack rule as Capture.
            WebSnapshotScreen(vm, onBack = { nav.popBackStack() },
                onSaved = { id -> nav.navigate(Routes.Done.of(id)) { popUpTo(Routes.Home.route) } })
        }

        composable(Routes.Done.route, arguments = listOf(navArgument("folderId") { type = NavType.StringType })) { e ->
            val id = e.arguments?.getString("folderId") ?: ""
            // onOpen leaves Home under the folder, while onHome pops Home inclusively and pushes
            // it again, leaving a single fresh Home entry.
            DoneScreen(id, vm,
                onOpen = { nav.navigate(Routes.Folder.of(id)) { popUpTo(Routes.Home.route) } },
                onHome = { nav.navigate(Routes.Home.route) { popUpTo(Routes.Home.route) { inclusive = true } } })
        }

        // A missing folderId falls back to an empty string.
        composable(Routes.Folder.route, arguments = listOf(navArgument("folderId") { type = NavType.StringType })) { e ->
            FolderScreen(e.arguments?.getString("folderId") ?: "", vm, onBack = { nav.popBackStack() })
        }

        composable(Routes.About.route) {
            AboutScreen(onBack = { nav.popBackStack() }, onVerify = { nav.navigate(Routes.Verify.route) })
        }

        // Verify can be reached from both Home and About.
        composable(Routes.Verify.route) { VerifyScreen(vm, onBack = { nav.popBackStack() }) }
    }
}

/**
 * Turns on edge-to-edge drawing and then hosts the graph, and it needs the application class to be
 * GartaNiaApp or the cast throws.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { GartaNiaTheme { GartaNiaNav(application as GartaNiaApp) } }
    }
}
