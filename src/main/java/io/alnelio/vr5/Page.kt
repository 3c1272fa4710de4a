package io.alnelio.vr5

/**
 * Data class: two pages are equal when title, text and image all match.
 */
data class Page(val title: String, val textDescription: String, val image: Int)
