package com.syrodex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun AccountImportTitle() {
    Text("Importer un compte")
}

@Composable
internal fun TokenLabel() {
    Text("Token")
}

@Composable
internal fun EncryptedTokenPlaceholder() {
    // Hint text only: a JSON object with iv, salt and ct fields, where each ellipsis is literal
    // display text.
    Text("{\"iv\":\"…\",\"salt\":\"…\",\"ct\":\"…\"}")
}

@Composable
internal fun SecretPhraseLabel() {
    Text("Phrase secrète")
}

/**
 * The RowScope receiver means this label can only be called inside a RowScope, such as button
 * content.
 */
@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("Annuler")
}

@Composable
internal fun RowScope.ImportButtonLabel() {
    Text("Importer", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun AccountTokenLabel() {
    Text("Token de compte")
}

@Composable
internal fun RowScope.CloseButtonLabel() {
    Text("Fermer")
}

@Composable
internal fun RowScope.CopyTokenButtonLabel() {
    Text("Copier le token", fontWeight = FontWeight.SemiBold)
}
