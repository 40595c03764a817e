/*
 * Keeps a fixed catalogue of video formats and answers two queries over it. The first selects the
 * entries an InputConnector accepts, keeping catalogue order and passing each entry's width,
 * height and frame rate to fits. The second checks whether a format exactly matches a catalogue
 * entry.
 */
package com.lorlanix.models

object VideoStandards {
    val all: List<VideoStandard> = listOf(
        VideoStandard("720×576i50 (SD)", 720, 576, 50, "SMPTE 259M"),
        VideoStandard("720×480i59.94 (SD)", 720, 480, 60, "SMPTE 259M"),
        VideoStandard("1280×720p50", 1280, 720, 50, "SMPTE 296M"),
        VideoStandard("1280×720p60", 1280, 720, 60, "SMPTE 296M"),
        VideoStandard("1920×1080i50", 1920, 1080, 25, "SMPTE 292M"),
        VideoStandard("1920×1080i59.94", 1920, 1080, 30, "SMPTE 292M"),
        VideoStandard("1920×1080p30", 1920, 1080, 30, "SMPTE 292M"),
        VideoStandard("1920×1080p50", 1920, 1080, 50, "SMPTE 424M"),
        VideoStandard("1920×1080p60", 1920, 1080, 60, "SMPTE 424M"),
        VideoStandard("2048×1080p60 (2K DCI)", 2048, 1080, 60, "SMPTE 2048"),
        VideoStandard("2560×1600p60", 2560, 1600, 60),
        VideoStandard("3840×2160p30 (UHD)", 3840, 2160, 30, "ST-2081-10"),
        VideoStandard("3840×2160p50 (UHD)", 3840, 2160, 50, "ST-2082-10"),
        VideoStandard("3840×2160p60 (UHD)", 3840, 2160, 60, "ST-2082-10"),
        VideoStandard("4096×2160p60 (4K DCI)", 4096, 2160, 60, "ST-2082-10"),
        VideoStandard("7680×4320p60 (8K)", 7680, 4320, 60),
    )

    fun forConnector(c: InputConnector): List<VideoStandard> =
        all.filter { c.fits(it.width, it.height, it.fps) }

    /**
     * Only entries with a non-null smpte count, so 2560×1600 at 60 is false although listed; fps
     * must equal the stored integer, e.g. 30 for the 1920×1080i59.94 entry.
     */
    fun isSmpteStandard(width: Int, height: Int, fps: Int): Boolean =
        all.any { it.smpte != null && it.width == width && it.height == height && it.fps == fps }
}
