/*
 * Immutable record of one catalog agent, holding its version number and package URL.
 */
package com.ixririo.agentsquare.data

data class CatalogAgentEntry(
  val id: String,
  val version: Int,
  val displayName: String,
  val tagline: String,
  val avatar: String,
  val distilledAt: String,
  val packageUrl: String,
)
