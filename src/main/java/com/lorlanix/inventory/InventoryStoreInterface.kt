/*
 * Implementations list all inventories, import text content per client, and add or update items by
 * name.
 */
package com.lorlanix.inventory

import com.lorlanix.models.ClientInventory

/// Abstract storage interface for client inventories.
interface InventoryStoreInterface {
    fun getInventories(): List<ClientInventory>
    fun getActiveClientID(): String
    /**
     * May return null, so callers must handle having no active inventory.
     */
    fun getActiveInventory(): ClientInventory?

    fun refresh()
    fun performImport(content: String, clientID: String)
    fun addOrUpdateItem(name: String, clientID: String, category: String = "Fixtures", notes: String = "")
}
