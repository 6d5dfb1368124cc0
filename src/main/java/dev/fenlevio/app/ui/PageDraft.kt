package dev.fenlevio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * BROUILLON D'UNE PAGE en cours d'édition. Observable (mutableStateOf) : texte, image et état
 * d'upload recomposent l'interface quand ils changent.
 */
internal class PageDraft(text: String = "", imageUrl: String = "") {
    var text by mutableStateOf(text)
    var imageUrl by mutableStateOf(imageUrl)
    /**
     * Always starts false and is not a constructor parameter, so a new draft never begins
     * mid-upload.
     */
    var uploading by mutableStateOf(false)
}
