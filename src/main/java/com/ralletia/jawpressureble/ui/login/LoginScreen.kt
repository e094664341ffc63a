/*
 * Renders the staff login form from LoginViewModel.uiState and sends every edit, the checkbox and
 * the button straight to the view model's handlers. While isLoading is true, all inputs and the
 * button are disabled and the button label changes. The screen does not navigate by itself: a
 * non-null token in the state triggers onLoginSuccess through a LaunchedEffect.
 */
package com.ralletia.jawpressureble.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit
) {
    // collectAsState recomposes the form on every state the view model emits.
    val uiState by viewModel.uiState.collectAsState()

    // A token in the state means the login succeeded; it is consumed so that it leads on once.
    LaunchedEffect(uiState.token) {
        // The effect restarts on every change of the token value, including the first composition
        // with null; this check keeps those null runs from navigating.
        if (uiState.token != null) {
            viewModel.consumeToken()
            onLoginSuccess()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(text = "Personel Girişi", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = uiState.email,
            onValueChange = viewModel::onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isLoading,
            label = { Text("E-posta") },
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        // PasswordVisualTransformation only masks the display; uiState.password still holds the
        // plain text.
        OutlinedTextField(
            value = uiState.password,
            onValueChange = viewModel::onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.isLoading,
            label = { Text("Şifre") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = uiState.rememberPassword,
                onCheckedChange = viewModel::onRememberPasswordChange,
                enabled = !uiState.isLoading
            )
            Text("Şifremi hatırla")
        }
        // The error text and its spacer appear only while errorMessage is non-null.
        uiState.errorMessage?.let { error ->
            Text(text = error, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }
        // login is passed as a no-argument handler, so the credentials can only reach it through
        // the onEmailChange and onPasswordChange updates above.
        Button(
            onClick = viewModel::login,
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While isLoading is true, the label doubles as the progress indicator.
            Text(if (uiState.isLoading) "Giriş yapılıyor..." else "Giriş Yap")
        }
    }
}
