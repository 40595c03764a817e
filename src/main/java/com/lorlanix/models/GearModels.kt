/*
 * Builds one read-only list of built-in gear templates when this top-level property is first
 * initialized, using buildList so the list is filled by a sequence of add calls and then frozen.
 * Each template pairs a display name and a GearCategory with a QuantityMode and a rate that tell
 * some other code how to derive an item count, plus an optional spare count and free-text notes.
 * The entries appear in the fixed order they are added: fixtures, rigging, signal, power and
 * accessories first, then one fixture template per product in ProductType.builtinCases. Every
 * entry here sets isBuiltIn to true.
 */
package com.lorlanix.models

import com.lorlanix.models.GearItem.GearCategory

// MARK: - Built-in Templates

val builtInGearTemplates: List<GearTemplate> = buildList {

    // ── Fixtures ──────────────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "HD Projector",
        category       = GearCategory.FIXTURES,
        quantityMode   = QuantityMode.PER_PROJECTOR_SCREEN,
        rate           = 1.0,
        notes          = "720p / 1080p / WXGA / WUXGA / WQHD. Only counted on projector screens.",
        isBuiltIn      = true,
    ))
    // Shares PER_PROJECTOR_SCREEN and rate 1.0 with the HD projector entry, so only the name and
    // notes tell the two templates apart.
    add(GearTemplate(
        name           = "4K Projector",
        category       = GearCategory.FIXTURES,
        quantityMode   = QuantityMode.PER_PROJECTOR_SCREEN,
        rate           = 1.0,
        notes          = "3840×2160 or DCI 4K. Only counted on projector screens.",
        isBuiltIn      = true,
    ))

    // ── Rigging / Hanging ─────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Chain Motor (1T)",
        category       = GearCategory.RIGGING_HANGING,
        quantityMode   = QuantityMode.CHAIN_MOTOR,
        rate           = 4.0,
        notes          = "1-ton motors. Qty based on wall weight and width (max 75% WLL / 1500 lbs per motor).",
        isBuiltIn      = true,
    ))
    // PER_COLUMN with rate 1.0 means one kit for each hanging column; the safety cable below uses
    // the same mode and rate.
    add(GearTemplate(
        name           = "Hanging Hardware Kit",
        category       = GearCategory.RIGGING_HANGING,
        quantityMode   = QuantityMode.PER_COLUMN,
        rate           = 1.0,
        notes          = "Clamps, connectors, and hanging hardware per hanging column.",
        isBuiltIn      = true,
    ))
    // Same mode and rate as the hardware kit, so the two items always scale together with the
    // column count.
    add(GearTemplate(
        name           = "Safety Cable",
        category       = GearCategory.RIGGING_HANGING,
        quantityMode   = QuantityMode.PER_COLUMN,
        rate           = 1.0,
        notes          = "One safety cable per hanging column.",
        isBuiltIn      = true,
    ))

    // ── Rigging / Floor ───────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Ground Support Base Plate",
        category       = GearCategory.RIGGING_FLOOR,
        quantityMode   = QuantityMode.PER_COLUMN,
        rate           = 1.0,
        notes          = "One base plate per column for ground-stacked screens.",
        isBuiltIn      = true,
    ))
    // The 2.0 rate is the per-column multiplier the notes describe, unlike the base plate above,
    // which uses 1.0 under the same PER_COLUMN mode.
    add(GearTemplate(
        name           = "Ground Support Upright",
        category       = GearCategory.RIGGING_FLOOR,
        quantityMode   = QuantityMode.PER_COLUMN,
        rate           = 2.0,
        notes          = "Two uprights per floor column.",
        isBuiltIn      = true,
    ))

    // ── Rigging / Hardware ────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Truss Section (3m)",
        category       = GearCategory.RIGGING_HARDWARE,
        quantityMode   = QuantityMode.PER_SCREEN_WIDTH,
        rate           = 3.0,
        notes          = "3m/10ft sections, ceil(screen width / section length).",
        isBuiltIn      = true,
    ))

    // ── Signal / Gear ─────────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Brompton Tessera SX40 Processor",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SX40_SCREEN,
        rate           = 1.0,
        notes          = "1 per SX40 processor unit. 4×10GbE → XD boxes.",
        isBuiltIn      = true,
    ))
    // Each processor model has its own quantity mode rather than a shared one, so every model is
    // sized on its own.
    add(GearTemplate(
        name           = "Brompton Tessera SQ200 Processor",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SQ200_SCREEN,
        rate           = 1.0,
        notes          = "1 per SQ200 processor unit. 2×100G QSFP28 → QD-S box. 36M px.",
        isBuiltIn      = true,
    ))
    // PER_S8_SCREEN keeps the S8 count separate from the SX40 and SQ200 modes used by the entries
    // above.
    add(GearTemplate(
        name           = "Brompton Tessera S8 Processor",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_S8_SCREEN,
        rate           = 1.0,
        notes          = "1 per S8 processor unit. 8×1GbE direct outputs, 4.5M px.",
        isBuiltIn      = true,
    ))
    // Last of the Brompton processor entries; like the others, it uses rate 1.0 on a mode specific
    // to its model.
    add(GearTemplate(
        name           = "Brompton Tessera M2B Processor",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_M2B_SCREEN,
        rate           = 1.0,
        notes          = "1 per M2B processor unit. Legacy 1080p, 4×1GbE direct outputs.",
        isBuiltIn      = true,
    ))

    // Novastar processors
    add(GearTemplate(name="Novastar MCTRL4K Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_MCTRL4K_UNIT, rate=1.0, notes="16×1GbE direct outputs · 8.8M px · 7680px max W or H", isBuiltIn=true))
    // The Novastar entries are written on one line with named arguments but have the same shape as
    // the multi-line entries above: SIGNAL category, rate 1.0 and no spare.
    add(GearTemplate(name="Novastar VX1000 Video Controller", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_VX1000_UNIT, rate=1.0, notes="10×1GbE direct outputs · 4.65M px · 10,000×8,192 raster", isBuiltIn=true))
    // Its own PER_VX4S_UNIT mode, so it is sized independently of the other Novastar models.
    add(GearTemplate(name="Novastar VX4S Processor (Legacy)", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_VX4S_UNIT, rate=1.0, notes="4×1GbE direct outputs · 2.3M px · 3,840×1,920 raster · legacy", isBuiltIn=true))
    // Last Novastar entry; MCTRL660 has its own unit mode like the three before it.
    add(GearTemplate(name="Novastar MCTRL660 Pro Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_MCTRL660_UNIT, rate=1.0, notes="6×1GbE direct outputs · 2.3M px · 8,192×1,152 raster", isBuiltIn=true))

    // Colorlight processors
    add(GearTemplate(name="Colorlight X4 Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_CLX4_UNIT, rate=1.0, notes="4×1GbE · 8-bit · 655,360 px/port · 2.62M px", isBuiltIn=true))
    // The total in each Colorlight note is the port count times 655,360 px per port: for the X4
    // above, 4 × 655,360 = 2,621,440, shown as 2.62M.
    add(GearTemplate(name="Colorlight X16 Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_CLX16_UNIT, rate=1.0, notes="16×1GbE · 8-bit · 655,360 px/port · 10.49M px", isBuiltIn=true))
    // 20 ports × 655,360 px = 13,107,200 px, which the note rounds to 13M.
    add(GearTemplate(name="Colorlight X20 Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_CLX20_UNIT, rate=1.0, notes="20×1GbE · 8-bit · 655,360 px/port · 13M px", isBuiltIn=true))
    // Uses its own PER_CLX26_UNIT mode, like each of the other Colorlight models.
    add(GearTemplate(name="Colorlight X26 Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_CLX26_UNIT, rate=1.0, notes="26×1GbE · 8-bit · 655,360 px/port · 17.03M px", isBuiltIn=true))
    // 40 ports × 655,360 px = 26,214,400 px, the 26.21M in the note.
    add(GearTemplate(name="Colorlight X40 Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_CLX40_UNIT, rate=1.0, notes="40×1GbE · 8-bit · 655,360 px/port · 26.21M px", isBuiltIn=true))

    // Megapixel Helios
    add(GearTemplate(name="Megapixel VR Helios Processor", category=GearCategory.SIGNAL, quantityMode=QuantityMode.PER_HELIOS_UNIT, rate=1.0, notes="8×10GbE SFP+ fiber → up to 8 network switches × 12 ports (uplink-limited) · 35M px · 10–12 bit", isBuiltIn=true))

    // ── Helios Infrastructure ─────────────────────────────────────────────────
    add(GearTemplate(
        name="Network Switch (Helios)",
        category=GearCategory.SIGNAL,
        quantityMode=QuantityMode.PER_HELIOS_UNIT,
        rate=8.0,
        spare=1,
        notes="8 switches per Helios unit · 12 panel ports each · 1×10GbE SFP+ uplink",
        isBuiltIn=true
    ))
    // Uses the same PER_HELIOS_UNIT mode and 8.0 rate as the switch entry, matching one cable per
    // switch, but it carries 2 spares where the switch carries 1.
    add(GearTemplate(
        name="10GbE LC Fiber Cable (Helios to Switch)",
        category=GearCategory.SIGNAL,
        quantityMode=QuantityMode.PER_HELIOS_UNIT,
        rate=8.0,
        spare=2,
        notes="1 per network switch · 8 per Helios unit · SFP+ transceiver required each end",
        isBuiltIn=true
    ))

    // ── Signal / Cabling ──────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Ethernet Cat5e Cable",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SIGNAL_PORT,
        rate           = 1.0,
        spare          = 5,
        notes          = "1 per signal port · all processor types · includes redundant backup ports when active",
        isBuiltIn      = true,
    ))
    // Shares PER_SX40_SCREEN with the SX40 processor and has the same 1.0 rate, so both use the
    // same mode and multiplier.
    add(GearTemplate(
        name           = "Brompton Tessera XD Distribution Unit",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SX40_SCREEN,
        rate           = 1.0,
        notes          = "For SX40. Approx 1 per processor unit. 10×1GbE ports.",
        isBuiltIn      = true,
    ))
    // Tied to PER_SQ200_SCREEN like the SQ200 processor, so it is sized by the same mode as that
    // processor.
    add(GearTemplate(
        name           = "Brompton QD-S Distribution Unit",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SQ200_SCREEN,
        rate           = 1.0,
        notes          = "For SQ200. 2×100G in, 12×10G SFP+ outputs.",
        isBuiltIn      = true,
    ))
    // PER_SCREEN with a 2.0 rate: the second cable is the spare named in the note, counted in rate
    // rather than in the spare field.
    add(GearTemplate(
        name           = "6' HDMI Cable",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SCREEN,
        rate           = 2.0,
        notes          = "Source → Processor · 2 per processor (primary + spare).",
        isBuiltIn      = true,
    ))
    // Same PER_SCREEN mode and 2.0 rate as the HDMI entry, here for the redundant
    // processor-to-distribution link.
    add(GearTemplate(
        name           = "Opticon Duo Fiber / Cat6a Cable",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_SCREEN,
        rate           = 2.0,
        notes          = "Processor to XD/QD-S link: 2 per screen (redundancy).",
        isBuiltIn      = true,
    ))
    // PER_NON_CARBON_PANEL is shared with the TRUE1 power jumper further down, so the signal and
    // power jumper counts both come from that one mode.
    add(GearTemplate(
        name           = "Ethercon Jumper",
        category       = GearCategory.SIGNAL,
        quantityMode   = QuantityMode.PER_NON_CARBON_PANEL,
        rate           = 1.0,
        notes          = "Tile-to-tile signal jumper: 1 per panel. Not needed for Carbon 3/5/8.",
        isBuiltIn      = true,
    ))

    // ── Power ─────────────────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "Socapex Distro (400A)",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.SOCAPEX_DISTRO,
        rate           = 400.0,
        notes          = "Auto-calculated: optimal 400A/200A/100A combo.",
        isBuiltIn      = true,
    ))
    // All three distro sizes share SOCAPEX_DISTRO, and here rate holds amps, not a count
    // per unit. With 400, 200 and 100 the size combination is chosen from amperage rather than by
    // multiplication.
    add(GearTemplate(
        name           = "Socapex Distro (200A)",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.SOCAPEX_DISTRO,
        rate           = 200.0,
        notes          = "Auto-calculated: optimal 400A/200A/100A combo.",
        isBuiltIn      = true,
    ))
    // Smallest of the three distro sizes that share SOCAPEX_DISTRO; its rate of 100 is an
    // amperage, as the comment above explains.
    add(GearTemplate(
        name           = "Socapex Distro (100A)",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.SOCAPEX_DISTRO,
        rate           = 100.0,
        notes          = "Auto-calculated: optimal 400A/200A/100A combo.",
        isBuiltIn      = true,
    ))
    // SOCAPEX_CABLE with rate 1.0 gives one cable per Socapex run; the breakout entry below reuses
    // this mode and rate, so the two counts come out the same.
    add(GearTemplate(
        name           = "Socapex Cable",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.SOCAPEX_CABLE,
        rate           = 1.0,
        notes          = "Total Socapex runs from the power wiring tab.",
        isBuiltIn      = true,
    ))
    // Shares SOCAPEX_CABLE and rate 1.0 with the Socapex cable entry, so it follows the same run
    // count.
    add(GearTemplate(
        name           = "15' Socapex Breakout to NAC3FX-W TRUE1 (Female)",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.SOCAPEX_CABLE,
        rate           = 1.0,
        notes          = "Socapex → TRUE1 breakout: 1 per Socapex run.",
        isBuiltIn      = true,
    ))
    // Same mode and rate as the Ethercon jumper, so power and signal jumpers are counted the same
    // way, panel by panel.
    add(GearTemplate(
        name           = "TRUE1 Jumper",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.PER_NON_CARBON_PANEL,
        rate           = 1.0,
        notes          = "Tile-to-tile power jumper: 1 per panel. Not needed for Carbon 3/5/8.",
        isBuiltIn      = true,
    ))
    // INTER_COLUMN_JUMPS counts the links between adjacent columns rather than the columns
    // themselves, and the 2 spares are carried in the spare field.
    add(GearTemplate(
        name           = "PowerCON TRUE1 Cable (6m)",
        category       = GearCategory.POWER,
        quantityMode   = QuantityMode.INTER_COLUMN_JUMPS,
        rate           = 1.0,
        spare          = 2,
        notes          = "Inter-column power loop cable: 1 per column-to-column jump. BO/BO2 excluded.",
        isBuiltIn      = true,
    ))

    // ── Accessories ───────────────────────────────────────────────────────────
    add(GearTemplate(
        name           = "DeWALT 3 x 360 Line Laser",
        category       = GearCategory.ACCESSORIES,
        quantityMode   = QuantityMode.FIXED,
        rate           = 1.0,
        notes          = "Always required for LED screen alignment.",
        isBuiltIn      = true,
    ))
    // FIXED with rate 1.0, the same mode and rate as the line laser entry above.
    add(GearTemplate(
        name           = "24\" Level",
        category       = GearCategory.ACCESSORIES,
        quantityMode   = QuantityMode.FIXED,
        rate           = 1.0,
        notes          = "For plumb leveling of floor-stacked screens.",
        isBuiltIn      = true,
    ))
    // Another FIXED, rate 1.0 accessory; the floor-stacked use in its note is text only and is not
    // encoded in the mode.
    add(GearTemplate(
        name           = "Dead-Blow Mallet ( LED Only )",
        category       = GearCategory.ACCESSORIES,
        quantityMode   = QuantityMode.FIXED,
        rate           = 1.0,
        notes          = "For rigging assembly on floor-stacked screens.",
        isBuiltIn      = true,
    ))
    // IF_GRAPHITE_EXISTS is the only conditional mode in the accessories group; the others there
    // are FIXED.
    add(GearTemplate(
        name           = "ROE GP Service Vacuum Kit",
        category       = GearCategory.ACCESSORIES,
        quantityMode   = QuantityMode.IF_GRAPHITE_EXISTS,
        rate           = 1.0,
        notes          = "Required for GP tile service. Only appears when a Graphite screen is present.",
        isBuiltIn      = true,
    ))

    // ── Per-Product Panel Gear ────────────────────────────────────────────────
    ProductType.builtinCases.forEach { p ->
        val resolution      = "${p.pixelsWide}×${p.pixelsTall}"
        // toInt() truncates and does not round, so widths of 500.0 and 499.9 mm become "500" and
        // "499", and a 500.0 × 1000.0 panel gives "500×1000mm".
        val panelDimensions = "${p.panelWidthMM.toInt()}×${p.panelHeightMM.toInt()}mm"
        // The product's rawValue becomes the template name, and the template keeps no other link
        // to p apart from this name and the notes text built from p's fields.
        add(GearTemplate(
            name         = p.rawValue,
            category     = GearCategory.FIXTURES,
            quantityMode = QuantityMode.PER_PRODUCT_PANEL,
            rate         = 1.0,
            notes        = "$panelDimensions | ${resolution}px | ${p.wattsPerPanel.toInt()}W/panel | " +
                           "${p.weightPerFullTile.toFixed(1)}lbs/panel | ${p.maxNits} nits",
            isBuiltIn    = true,
        ))
    }
}
