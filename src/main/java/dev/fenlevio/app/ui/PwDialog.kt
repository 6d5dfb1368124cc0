package dev.fenlevio.app.ui

/**
 * File-private: only code in this file can name these dialog kinds.
 */
private enum class PwDialog { AppLock, Decoy, Password }
