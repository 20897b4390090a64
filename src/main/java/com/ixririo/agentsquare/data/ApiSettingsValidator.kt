/*
 * Settings count as ready only when base URL, key and model are all non-blank.
 */
package com.ixririo.agentsquare.data

object ApiSettingsValidator {
  fun isReady(s: ApiSettings): Boolean =
    s.baseUrl.isNotBlank() &&
      s.apiKey.isNotBlank() &&
      s.model.isNotBlank()
}
