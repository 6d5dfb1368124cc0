package dev.fenlevio.app.ui

import dev.fenlevio.app.data.OpApi

/**
 * Reads the "self" link href from api.me() via OpApi.href; the result may be null.
 */
internal fun selfHref(api: OpApi): String? = OpApi.href(api.me(), "self")
