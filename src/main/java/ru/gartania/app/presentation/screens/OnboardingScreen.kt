/*
 * Runs a three-page onboarding flow. One remembered page index is shared by the animated page
 * content, the main button's label and action, the skip button's visibility and the dot indicator.
 * The main button advances the index until the last page, then calls onFinished. The skip button
 * calls onFinished from any earlier page. Nothing resets the index after onFinished, so the caller
 * is expected to leave this screen.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.gartania.app.presentation.components.AccentButton
import ru.gartania.app.presentation.components.BrandMark
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.Brown
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Cream
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Sand

@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    // Built again on every recomposition because it is not remembered, but its contents are
    // constant, so the result is the same each time. With three pages, lastIndex is 2, which
    // bounds every check on the index below.
    val pages = listOf(
        OnboardPage(
            kicker = "Пример",
            title = "Ленина 10, въезд",
            body = "Сфоткали сколы на подоконнике и счётчики. Потом не спорят «так и было»."
        ),
        OnboardPage(
            kicker = "Сейф",
            title = "Попало — и не стереть",
            body = "В приложении нет кнопки «удалить». Файлы лежат в защищённом сейфе на телефоне."
        ),
        OnboardPage(
            kicker = "Просто",
            title = "Три шага",
            body = "Выберите ситуацию → снимите → готово. Понятные слова, без сложных настроек."
        )
    )
    // The index starts at 0 and only ever grows by one. At lastIndex the click calls onFinished
    // instead, so the index never leaves the range of pages. Because it uses remember rather than
    // rememberSaveable, the index is lost when the activity is recreated.
    var page by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top
    ) {
        BrandMark()
        Spacer(Modifier.height(36.dp))
        // weight(1f) gives the page content all leftover height, which pushes the buttons and dots
        // to the bottom. During a crossfade the outgoing and incoming pages are drawn together, so
        // the block reads its own index rather than page.
        AnimatedContent(targetState = page, label = "onboard", transitionSpec = { fadeIn() togetherWith fadeOut() }, modifier = Modifier.weight(1f)) { index ->
            val p = pages[index]
            Column {
                StepLabel(p.kicker)
                Spacer(Modifier.height(12.dp))
                Text(p.title, style = GartaNiaTypography.displayLarge, color = Ink)
                Spacer(Modifier.height(16.dp))
                Text(p.body, style = GartaNiaTypography.bodyLarge, color = Muted)
                Spacer(Modifier.height(28.dp))
                // The background and the text colour are both chosen by the same index == 1 test.
                // That keeps light text on the dark card and dark text on the others.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (index == 1) Brown else Sand),
                    contentAlignment = Alignment.Center
                ) {
                    // The else branch covers index 2, the last page.
                    Text(
                        text = when (index) {
                            0 -> "12.09.2026, 18:42"
                            1 -> "Сейф · нельзя стереть"
                            else -> "1 → 2 → 3"
                        },
                        style = GartaNiaTypography.headlineMedium,
                        color = if (index == 1) Cream else Ink
                    )
                }
            }
        }
        // Label and action follow the same test. For example, a tap on page 0 moves to 1 and a tap
        // on page 1 moves to 2. On page 2 the label changes to the finish wording and a tap calls
        // onFinished.
        AccentButton(text = if (page == pages.lastIndex) "Начать" else "Дальше", onClick = {
            if (page == pages.lastIndex) onFinished() else page++
        })
        // Hidden on the last page, where the main button already finishes the flow.
        if (page < pages.lastIndex) {
            TextButton(
                onClick = onFinished,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("Пропустить") }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // One dot per page, so the count follows pages.size. The current dot is drawn larger
            // and in Ink.
            repeat(pages.size) { i ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (i == page) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (i == page) Ink else Sand)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
