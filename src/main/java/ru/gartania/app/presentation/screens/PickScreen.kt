/*
 * Shows the first of three steps, where the user picks a situation: a header with a back action, a
 * short intro, then a scrolling list with one tile per SceneType entry. The screen keeps no state
 * of its own. Tapping a tile passes that scene to onScene, and back goes to onBack, so the caller
 * handles navigation.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.gartania.app.data.SceneType
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted

@Composable
fun PickScreen(onBack: () -> Unit, onScene: (SceneType) -> Unit) {
    // The bar paddings come after the gradient background, so the gradient also fills the area
    // behind the system bars while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(title = "Что фиксируем", onBack = onBack)
        // The 20 dp horizontal padding matches the list's content padding, so the intro text lines
        // up with the tiles.
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            StepLabel("Шаг 1 из 3")
            Spacer(Modifier.height(8.dp))
            Text("Выберите ситуацию", color = Ink, style = GartaNiaTypography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Обычные слова — как в жизни. Дальше — фото, видео или файлы.",
                color = Muted,
                style = GartaNiaTypography.bodyLarge,
            )
        }
        // The header and intro sit outside this LazyColumn, so they stay in place while the tiles
        // scroll.
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // SceneType.entries follows declaration order, so adding or reordering enum constants
            // changes the tiles. Each click lambda captures its own scene, and every tile gets
            // selected = false.
            items(SceneType.entries) { scene ->
                PickTile(spec = sceneSpec(scene), selected = false, onClick = { onScene(scene) })
            }
        }
    }
}
