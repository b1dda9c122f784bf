package com.bralelin.voxcalc

enum class VaultCategory(
    val title: String,
    val folder: String,
    val mime: String,
    val visualGrid: Boolean
) {
    PHOTOS("📸 Photos", "photos", "image/*", true),
    VIDEOS("🎬 Videos", "videos", "video/*", true),
    DOCUMENTS("📄 Documents", "documents", "*/*", false),
    PDF("📕 PDF", "pdf", "application/pdf", false),
    AUDIO("🎵 Audio", "audio", "audio/*", false)
}
