/*
 * Asks for a token and a password and has AppViewModel check them, then shows either the Merkle
 * root or an error message. The field text and the outcome live in remembered local state. busy
 * comes from the view model and replaces the button with a spinner while a check runs. verifyLogin
 * reports through two callbacks, and each one clears the other outcome, so at most one of root and
 * error is on screen.
 */
package ru.gartania.app.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.gartania.app.presentation.components.PrimaryButton
import ru.gartania.app.presentation.components.ScreenGradient
import ru.gartania.app.presentation.components.ScreenHeader
import ru.gartania.app.presentation.theme.GartaNiaTypography
import ru.gartania.app.presentation.theme.Ink
import ru.gartania.app.presentation.theme.Muted
import ru.gartania.app.presentation.theme.Rust
import ru.gartania.app.presentation.vm.AppViewModel

/** Checks a protocol on the server by its token and access password, and shows its root hash. */
@Composable
fun VerifyScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and the last value is kept.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    // remember keeps these values across recompositions but not across a configuration change.
    var token by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null means no check has succeeded yet. Only onResult sets it.
    var root by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The gradient is drawn before the system-bar padding, so it fills behind the status and
    // navigation bars while the content stays clear of them.
    Column(Modifier.fillMaxSize().background(ScreenGradient).statusBarsPadding().navigationBarsPadding()) {
        ScreenHeader("Проверка записи", onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text("Токен и пароль — из протокола PDF.", color = Muted, style = GartaNiaTypography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Токен") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            Spacer(Modifier.height(16.dp))
            // While busy there is no button, so this screen cannot start a second check during one
            // that is running.
            if (busy) {
                CircularProgressIndicator(color = Rust)
            } else {
                // The token must hold a non-space character, but the password only needs to be
                // non-empty, so a password made of spaces is accepted. On success the root is
                // shown and the error cleared. On failure the reverse happens.
                PrimaryButton(
                    text = "Проверить",
                    onClick = {
                        viewModel.verifyLogin(
                            token,
                            password,
                            onResult = { root = it; error = null },
                            onError = { error = it; root = null },
                        )
                    },
                    enabled = token.isNotBlank() && password.isNotEmpty(),
                )
            }
            Spacer(Modifier.height(16.dp))
            // The root is shown exactly as verifyLogin passed it.
            root?.let { Text("Корень Merkle: $it", color = Ink, style = GartaNiaTypography.bodyMedium) }
            // The error message from onError is shown as it is, in rust.
            error?.let { Text(it, color = Rust, style = GartaNiaTypography.bodyMedium) }
        }
    }
}
