package dev.fenlevio.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickImageAction(
	private val i: Int,
	private val picker: ManagedActivityResultLauncher<String, Uri?>,
	private val imgTarget: MutableState<Int>
) : Function0<Unit> {

	override fun invoke() {
		// The index is set before the launch, so it is already in place when a result comes back.
		imgTarget.value = i
		picker.launch("image/*")
	}
}
