/*
 * Shows the finished third step of a flow: it observes one folder by id through the view model,
 * grows a check badge in once on entry, and prints the folder's title, formatted capture time and
 * fingerprint. Until the flow emits a folder, a placeholder line is shown. Both buttons only call
 * the caller's onOpen or onHome callbacks, so navigation is decided outside this screen.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.gartania.app.data.RecordsRepository
import ru.gartania.app.presentation.components.AccentButton
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Cream
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.vm.AppViewModel

@Composable
fun DoneScreen(
    folderId: String,
    viewModel: AppViewModel,
    onOpen: () -> Unit,
    onHome: () -> Unit,
) {
    // The null initial value lets the first frame render before the flow emits, and collection
    // pauses while the lifecycle is below STARTED.
    val folder by viewModel
        .observeFolder(folderId)
        .collectAsStateWithLifecycle(initialValue = null)

    // Pulse starts false, so the badge first draws at scale 0.6.
    var pulse by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (pulse) 1f else 0.6f,
        animationSpec = tween(450),
        label = "pulse",
    )
    // Keyed on Unit, this runs once after the first composition and flips pulse, animating the
    // scale from 0.6 to 1 over 450 ms; later recompositions do not restart it.
    LaunchedEffect(Unit) { pulse = true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        // Scale comes before clip and background, so the circle and its icon shrink together;
        // scaling changes only drawing, so the layout keeps its 88 dp.
        Box(
            modifier = Modifier
                .size(88.dp)
                .scale(scale)
                .clip(CircleShape)
                .background(Rust),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = Cream,
            )
        }

        Spacer(Modifier.height(28.dp))
        StepLabel("Шаг 3 · готово")
        Spacer(Modifier.height(10.dp))
        Text(
            "Записали в сейф",
            style = GartaNiaTypography.headlineLarge,
            color = Ink,
        )
        Spacer(Modifier.height(12.dp))
        // A null folder shows the placeholder; otherwise three lines are joined with newlines, for
        // example the title, then the date from formatDate, then the fingerprint after its label.
        Text(
            text = folder?.let {
                "${it.title}\n${RecordsRepository.formatDate(it.capturedAtMillis)}\n" +
                    "Корень ${it.fingerprint}"
            } ?: "Сохраняем…",
            style = GartaNiaTypography.bodyLarge,
            color = Muted,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Из приложения эту запись стереть нельзя.",
            style = GartaNiaTypography.bodyMedium,
            color = Muted,
        )

        // The weighted spacer takes all leftover height, pushing the buttons to the bottom; this
        // works because the column fills the screen.
        Spacer(Modifier.weight(1f))
        AccentButton(
            text = "Открыть запись",
            onClick = onOpen,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // No fillMaxWidth modifier is passed here, unlike the accent button above.
        PrimaryButton(
            text = "На главную",
            onClick = onHome,
        )
    }
}
