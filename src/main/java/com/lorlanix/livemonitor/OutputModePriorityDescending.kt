package com.lorlanix.livemonitor

/** Compares [HeliosDevice.OutputMode] entries by descending priority. */
internal class OutputModePriorityDescending : Comparator<HeliosDevice.OutputMode> {
    /**
     * Arguments are swapped so that higher priority comes first, e.g. 5 before 2.
     */
    override fun compare(a: HeliosDevice.OutputMode, b: HeliosDevice.OutputMode): Int =
        compareValues(b.priority, a.priority)
}
