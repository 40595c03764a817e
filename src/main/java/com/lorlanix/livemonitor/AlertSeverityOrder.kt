package com.lorlanix.livemonitor

/** Orders monitor alerts by severity ascending. */
internal class AlertSeverityOrder : Comparator<HeliosDevice.Alert> {
    /**
     * Lower severity values come first, so the most severe alerts sort last.
     */
    override fun compare(a: HeliosDevice.Alert, b: HeliosDevice.Alert): Int =
        compareValues(a.severity, b.severity)
}
