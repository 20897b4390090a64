/*
 * Pairs an update stamp with the catalog's agent entries.
 */
package com.ixririo.agentsquare.data

data class RemoteCatalog(val updatedAt: String, val agents: List<CatalogAgentEntry>)
