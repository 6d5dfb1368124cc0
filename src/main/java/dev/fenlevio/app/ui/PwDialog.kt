package dev.fenlevio.app.ui

/**
 * The password dialogs of the profile: the app lock, the decoy and the account password.
 */
internal enum class PwDialog { AppLock, Decoy, Password }
