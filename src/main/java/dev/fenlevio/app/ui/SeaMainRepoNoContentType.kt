package dev.fenlevio.app.ui

/** Default content type for a lazy `items` call: always null. */
internal object SeaMainRepoNoContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares one content type.
     */
    override fun invoke(
        item: Any?,
    ): Any? = null
}
