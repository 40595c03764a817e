package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Catalog JSON file format: a version number (default 1) and a list of
 * products (default empty); both keys may be omitted.
 */
@Serializable
data class ProductCatalogFile(
    val version: Int = 1,
    val products: List<CatalogProduct> = emptyList(),
)
