package com.yy.myuko.shared.presentation.screen.skinstore.detail

/** Which screen a layout mockup page of the detail gallery sketches. */
internal enum class MockupKind { Home, Detail, Me }

/** One page of the detail gallery: a remote preview image, or a layout mockup of one screen. */
internal sealed interface GalleryPage {
    data class Remote(val url: String) : GalleryPage
    data class Mockup(val kind: MockupKind) : GalleryPage
}
