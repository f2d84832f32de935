/*
 * Shows a fixed, read-only about screen. A header with a back action sits above a scrolling column
 * that holds a brand mark, a headline and description, two rounded info cards, a verify button and
 * a footer. The only state is the remembered scroll position, and the caller's two callbacks are
 * the only way out of the screen. The header sits outside the scrolling column, so it stays in
 * place while the content below it scrolls.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.gartania.app.presentation.components.BrandMark
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.components.StepLabel
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.theme.Brown
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Cream
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Sand

/**
 * onVerify defaults to a no-op, so a caller that omits it still gets a visible verify button whose
 * taps do nothing.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onVerify: () -> Unit = {},
) {
    // The background is applied before the inset paddings, so the gradient fills the areas behind
    // the status and navigation bars while the header and content are pushed clear of them.
    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenGradient)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        ScreenHeader("О сервисе", onBack)

        // verticalScroll comes before padding, so the horizontal inset is applied to the scrolled
        // content. rememberScrollState keeps the scroll offset across recompositions.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            BrandMark(stacked = true)
            Spacer(Modifier.height(16.dp))
            StepLabel("Шесть ситуаций · одна фиксация")
            Spacer(Modifier.height(8.dp))
            Text(
                "Зафиксируйте, как было — пока ещё нет спора",
                style = GartaNiaTypography.headlineLarge,
                color = Ink,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "БылоТак сохраняет фото, скрины и переписку с отпечатком времени. " +
                    "Аренда, авторство, приёмка, устная договорённость, чат и снимок сайта.",
                style = GartaNiaTypography.bodyLarge,
                color = Muted,
            )

            Spacer(Modifier.height(20.dp))
            // Step list
            Column(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Sand)
                    .padding(16.dp),
            ) {
                Text("Как это работает", style = GartaNiaTypography.titleLarge, color = Ink)
                Spacer(Modifier.height(8.dp))
                // The explicit newline characters lay the three steps out as separate lines within
                // a single Text.
                Text(
                    "1. Снимите, как есть\n" +
                        "2. Подпишите кадр\n" +
                        "3. Остаётся в сейфе — себе или паспортом записи",
                    style = GartaNiaTypography.bodyLarge,
                    color = Muted,
                )
            }

            Spacer(Modifier.height(16.dp))
            // As in the step card above, clip comes before background so the fill takes the 20 dp
            // rounded corners. Padding comes after background so the fill also covers the 16 dp
            // inner inset.
            Column(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brown)
                    .padding(16.dp),
            ) {
                Text("Чего не обещаем", color = Cream, style = GartaNiaTypography.titleLarge)
                Spacer(Modifier.height(8.dp))
                // Cream at 0.85 alpha sets the body text slightly dimmer than the full-opacity
                // title on the same brown fill.
                Text(
                    "Не заменяет нотариуса и письменный договор там, где закон его требует. " +
                        "Не гарантируем, что судья примет файл. Не заходим в чужие мессенджеры." +
                        "\n\nЭто не юридическая консультация.",
                    color = Cream.copy(alpha = 0.85f),
                    style = GartaNiaTypography.bodyLarge,
                )
            }

            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onVerify) { Text("Проверить запись") }

            Spacer(Modifier.height(8.dp))
            Text(
                "© 2026 · БылоТак",
                color = Muted,
                style = GartaNiaTypography.bodyMedium,
            )
            // The 40 dp trailing spacer leaves empty room below the footer at the end of the
            // scroll.
            Spacer(Modifier.height(40.dp))
        }
    }
}
