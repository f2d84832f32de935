/*
 * Renders the home screen: a fixed header with the main capture action, a search field and a row
 * of filter chips, then a scrolling list of the view model's folders narrowed by those controls,
 * closed by a footer with two text links. Folders arrive as lifecycle-aware state, while the query
 * and both filters live in local remembered state, so each change recomposes the screen and
 * refilters the list. All navigation is handed back to the caller through the callback parameters.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.gartania.app.data.SceneType
import ru.gartania.app.presentation.components.AccentButton
import ru.gartania.app.presentation.components.BrandMark
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.vm.AppViewModel

/**
 * Screen entry point; onFix, onOpenFolder, onAbout and onVerify are only invoked from click
 * handlers, with onOpenFolder passed on to each FolderItem.
 */
@Composable
fun HomeScreen(
    viewModel: AppViewModel,
    onFix: () -> Unit,
    onOpenFolder: (String) -> Unit,
    onAbout: () -> Unit,
    onVerify: () -> Unit = {},
) {
    // Collects with lifecycle awareness, so updates are not collected while the screen's lifecycle
    // is below STARTED.
    val folders by viewModel.folders.collectAsStateWithLifecycle()
    // Search, scene and protocol selections use remember, not rememberSaveable, so they reset when
    // the activity is recreated.
    var query by remember { mutableStateOf("") }
    var sceneFilter by remember { mutableStateOf<String?>(null) }
    // Tri-state filter: null shows all folders, true only those with a protocol, false only those
    // without.
    var protocolFilter by remember { mutableStateOf<Boolean?>(null) }

    // Recomputed on every recomposition; a folder survives only if it passes the text, scene and
    // protocol checks together.
    val filtered = folders.filter { f ->
        val q = query.trim().lowercase()
        // A blank query, including spaces only, trims to empty and matches every folder.
        val matchQ = q.isEmpty() ||
            f.title.lowercase().contains(q) || f.subtitle.lowercase().contains(q)
        // Compared against SceneType ids, so at most one scene is active at a time.
        val matchScene = sceneFilter == null || f.sceneId == sceneFilter
        val matchProto = when (protocolFilter) {
            true -> f.hasProtocol
            false -> !f.hasProtocol
            null -> true
        }
        matchQ && matchScene && matchProto
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            BrandMark()
            Spacer(Modifier.height(20.dp))
            StepLabel("Сейф на телефоне")
            Spacer(Modifier.height(8.dp))
            Text("Зафиксируйте, как было", color = Ink, style = GartaNiaTypography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Пока ещё нет спора. То, что попало сюда, из приложения не стереть.",
                color = Muted,
                style = GartaNiaTypography.bodyLarge,
            )
            Spacer(Modifier.height(20.dp))
            AccentButton("Зафиксировать", onFix)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Поиск по названию или адресам") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Highlighted only when no scene or protocol filter is set; clicking it clears
                // both but keeps the search text.
                FilterChip(
                    selected = sceneFilter == null && protocolFilter == null,
                    onClick = { sceneFilter = null; protocolFilter = null },
                    label = { Text("Все") },
                )
                // One chip per SceneType entry, labelled by its number; clicking the active chip
                // turns it off, clicking another replaces the selection.
                SceneType.entries.forEach { s ->
                    FilterChip(
                        selected = sceneFilter == s.id,
                        onClick = { sceneFilter = if (sceneFilter == s.id) null else s.id },
                        label = { Text(s.number) },
                    )
                }
                // Both protocol chips write the same variable, so choosing one deselects the
                // other, while the scene filter still applies alongside.
                FilterChip(
                    selected = protocolFilter == true,
                    onClick = { protocolFilter = if (protocolFilter == true) null else true },
                    label = { Text("Протокол") },
                )
                FilterChip(
                    selected = protocolFilter == false,
                    onClick = { protocolFilter = if (protocolFilter == false) null else false },
                    label = { Text("Без протокола") },
                )
            }
        }

        // weight(1f) gives the list the height left under the header, so only the list scrolls and
        // the search and chips stay in view.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                horizontal = 20.dp,
                vertical = 8.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    "Ваши следы",
                    color = Muted,
                    style = GartaNiaTypography.labelSmall,
                    modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
                )
            }
            // EmptyFolders is given the unfiltered folders rather than the filtered result.
            if (filtered.isEmpty()) {
                item { EmptyFolders(folders) }
            } else {
                // Keying by id keeps item state tied to the folder as filtering reshuffles
                // positions; Compose's lazy lists throw if two folders share an id.
                itemsIndexed(filtered, key = { _, f -> f.id }) { _, folder ->
                    FolderItem(folder, onOpenFolder)
                }
            }
            // The footer follows the list in every state, including when no folders match.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // onVerify defaults to an empty lambda, so a caller that omits it gets a
                    // button that does nothing.
                    TextButton(onClick = onVerify) {
                        Text("Проверить подпись PDF", color = Muted, style = GartaNiaTypography.labelMedium)
                    }
                    TextButton(onClick = onAbout) {
                        Text("О приложении", color = Muted, style = GartaNiaTypography.labelMedium)
                    }
                }
            }
        }
    }
}
