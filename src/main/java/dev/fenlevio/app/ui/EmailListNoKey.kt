package dev.fenlevio.app.ui

/**
 * Always returns null, whatever item it is given.
 */
private object EmailListNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
