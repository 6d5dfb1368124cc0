package dev.fenlevio.app.ui

// Default per-item lambda for lazy list items: always yields null.
object GroupSettingsNoContentType : (Any?) -> Any? {
    /**
     * As an object, every caller shares this one instance.
     */
    override fun invoke(item: Any?): Any? = null
}
