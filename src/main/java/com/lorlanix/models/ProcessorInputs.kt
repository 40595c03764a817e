/*
 * Builds a table of the video input connectors each ProcessorType offers, and derives two answers
 * from it. The inputConnectors getter maps each type to a list of InputConnectorSpec entries, each
 * pairing a connector with a count and, on some entries, a simultaneous flag. Variants that share
 * hardware inputs share one list, and the MX Pro types scale a common list by a slot count in
 * mxProInputs. bestInputConnector ranks the list by the connector's maxMegapixelsPerSecond, and
 * supportsMultiInput checks the count and simultaneous flag on each spec. Both read
 * inputConnectors, so an edit to the table changes both answers.
 */
package com.lorlanix.models

/**
 * The getter rebuilds a new list on each access, so callers that need it more than once should
 * keep it in a local. The list order matters, because bestInputConnector keeps the first of
 * equally fast connectors.
 */
val ProcessorType.inputConnectors: List<InputConnectorSpec>
    get() = when (this) {
        // Brompton
        ProcessorType.BROMPTON_SX40 -> listOf(
            InputConnectorSpec(InputConnector.SDI_12G, count = 1),
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1)
        )
        ProcessorType.BROMPTON_SQ200 -> listOf(
            InputConnectorSpec(InputConnector.SDI_12G, count = 3, simultaneous = true),
            InputConnectorSpec(InputConnector.HDMI_2_1, count = 3, simultaneous = true),
            InputConnectorSpec(InputConnector.DP_2_1, count = 3, simultaneous = true)
        )
        ProcessorType.BROMPTON_M2B -> listOf(
            InputConnectorSpec(InputConnector.SDI_3G, count = 2),
            InputConnectorSpec(InputConnector.DVI_I, count = 1)
        )
        ProcessorType.BROMPTON_S8 -> listOf(
            InputConnectorSpec(InputConnector.SDI_12G, count = 2),
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1)
        )

        // Megapixel
        ProcessorType.MEGAPIXEL_HELIOS -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 2, simultaneous = true),
            InputConnectorSpec(InputConnector.DP_1_4, count = 2, simultaneous = true),
            InputConnectorSpec(InputConnector.SDI_12G, count = 4, simultaneous = true),
            InputConnectorSpec(InputConnector.ST2110_10G, count = 4, simultaneous = true),
            InputConnectorSpec(InputConnector.ST2110_100G, count = 1)
        )

        // Novastar
        ProcessorType.NOVA_MCTRL4K -> listOf(
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.DVI_DL, count = 2, simultaneous = true)
        )
        ProcessorType.NOVA_VX1000 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 2, simultaneous = true),
            InputConnectorSpec(InputConnector.FIBER_10G, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 2, simultaneous = true)
        )
        ProcessorType.NOVA_VX4S -> listOf(
            InputConnectorSpec(InputConnector.DVI_SL, count = 1),
            InputConnectorSpec(InputConnector.HDMI_1_3, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1),
            InputConnectorSpec(InputConnector.DP_1_1, count = 1),
            InputConnectorSpec(InputConnector.VGA, count = 2),
            InputConnectorSpec(InputConnector.CVBS, count = 2)
        )
        ProcessorType.NOVA_MCTRL660_PRO -> listOf(
            InputConnectorSpec(InputConnector.DVI_SL, count = 1),
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1)
        )
        ProcessorType.NOVA_MX20 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_1_3, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1)
        )
        ProcessorType.NOVA_MX30 -> listOf(
            InputConnectorSpec(InputConnector.SDI_3G, count = 2),
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 1),
            InputConnectorSpec(InputConnector.DP_1_1, count = 1)
        )
        ProcessorType.NOVA_MX40 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 3),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.SDI_12G, count = 1)
        )
        ProcessorType.NOVA_KC40 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.SDI_12G, count = 1)
        )
        ProcessorType.NOVA_KU20 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_1_3, count = 1)
        )
        ProcessorType.NOVA_CX40_PRO -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 2),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.SDI_12G, count = 1)
        )
        // The 1G and 5G variants get identical inputs. Only the slot count differs between the two
        // models: 2 for MX2000 and 8 for MX6000.
        ProcessorType.NOVA_MX2000_PRO_1G, ProcessorType.NOVA_MX2000_PRO_5G -> mxProInputs(2)
        ProcessorType.NOVA_MX6000_PRO_1G, ProcessorType.NOVA_MX6000_PRO_5G -> mxProInputs(8)
        // All three H variants share this one list. Changing it changes the reported inputs of
        // every variant in the group.
        ProcessorType.NOVA_H_20XRJ45, ProcessorType.NOVA_H_16XRJ45_FIBER, ProcessorType.NOVA_H_4XFIBER ->
            listOf(
                InputConnectorSpec(InputConnector.HDMI_2_0, count = 8, simultaneous = true),
                InputConnectorSpec(InputConnector.HDMI_1_4, count = 16, simultaneous = true),
                InputConnectorSpec(InputConnector.DP_1_2, count = 8, simultaneous = true),
                InputConnectorSpec(InputConnector.DVI_SL, count = 16, simultaneous = true),
                InputConnectorSpec(InputConnector.SDI_12G, count = 8, simultaneous = true),
                InputConnectorSpec(InputConnector.SDI_3G, count = 16, simultaneous = true)
            )

        // Colorlight
        ProcessorType.COLORLIGHT_X4 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_1_3, count = 1),
            InputConnectorSpec(InputConnector.VGA, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 1),
            InputConnectorSpec(InputConnector.CVBS, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1)
        )
        ProcessorType.COLORLIGHT_X6 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 2),
            InputConnectorSpec(InputConnector.SDI_3G, count = 1)
        )
        ProcessorType.COLORLIGHT_X16 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.SDI_3G, count = 2),
            InputConnectorSpec(InputConnector.DVI_SL, count = 4)
        )
        ProcessorType.COLORLIGHT_X20 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 2),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 2)
        )
        ProcessorType.COLORLIGHT_X26 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 2),
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 2)
        )
        ProcessorType.COLORLIGHT_X40 -> listOf(
            InputConnectorSpec(InputConnector.HDMI_2_0, count = 1),
            InputConnectorSpec(InputConnector.DP_1_2, count = 1),
            InputConnectorSpec(InputConnector.DVI_SL, count = 2),
            InputConnectorSpec(InputConnector.HDMI_1_4, count = 2)
        )
    }

/**
 * Scales a fixed per-slot connector mix by slots, and marks every entry simultaneous. For example,
 * slots = 2 gives 8 HDMI_2_0, 4 HDMI_2_1, 8 DP_1_2, 4 DP_1_4 and 8 SDI_12G. slots = 8 gives 32,
 * 16, 32, 16 and 32. Passing 0 would produce specs whose count is zero.
 */
private fun mxProInputs(slots: Int) = listOf(
    InputConnectorSpec(InputConnector.HDMI_2_0, count = 4 * slots, simultaneous = true),
    InputConnectorSpec(InputConnector.HDMI_2_1, count = 2 * slots, simultaneous = true),
    InputConnectorSpec(InputConnector.DP_1_2, count = 4 * slots, simultaneous = true),
    InputConnectorSpec(InputConnector.DP_1_4, count = 2 * slots, simultaneous = true),
    InputConnectorSpec(InputConnector.SDI_12G, count = 4 * slots, simultaneous = true)
)

/**
 * Picks the fastest connector by maxMegapixelsPerSecond. Connectors whose family is HDMI, DVI or
 * DisplayPort are preferred over any faster connector of another family. If none of those families
 * is present, the fastest connector overall is used instead.
 */
val ProcessorType.bestInputConnector: InputConnector?
    get() {
        val conns = inputConnectors
        // The family test is an exact string match against "HDMI", "DVI" and "DisplayPort", so a
        // family spelled differently falls through to the fallback. maxByOrNull keeps the first
        // spec in list order when speeds tie. When a match exists, the early return inside let
        // ends the getter here.
        conns.filter { it.connector.family in setOf("HDMI", "DVI", "DisplayPort") }
            .maxByOrNull { it.connector.maxMegapixelsPerSecond }
            ?.let { return it.connector }
        // This line is reached only when no spec passed the family filter. The result is null only
        // if inputConnectors is empty.
        return conns.maxByOrNull { it.connector.maxMegapixelsPerSecond }?.connector
    }

/**
 * A type counts as multi-input only if some single spec both has simultaneous set and a count
 * above 1. For example, NOVA_MCTRL4K is true through its two simultaneous DVI_DL inputs. NOVA_VX4S
 * is false, because none of its specs pass simultaneous = true, even though it has two VGA and two
 * CVBS inputs.
 */
val ProcessorType.supportsMultiInput: Boolean
    get() = inputConnectors.any { it.simultaneous && it.count > 1 }
