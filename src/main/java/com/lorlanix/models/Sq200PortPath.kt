/*
 * Holds one port path as four integers, compared and hashed by value.
 */
package com.lorlanix.models

data class Sq200PortPath(val qdsBox: Int, val qdsPort: Int, val xdBox: Int, val xdSlot: Int)
