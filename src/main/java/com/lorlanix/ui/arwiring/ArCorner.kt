package com.lorlanix.ui.arwiring

/** A corner of a wall's quad: top-left, top-right, bottom-left, bottom-right. */
enum class ArCorner { TL, TR, BL, BR }
