/*
 * Defines the chat themes, each with a saved id, a display label and a hint.
 */
package com.ixririo.agentsquare.ui.theme

enum class ChatTheme(val id: String, val label: String, val hint: String) {
  Warm("warm", "暖白", "柔和米白，默认"),
  SoftGray("soft-gray", "浅灰", "干净浅灰"),
  Night("night", "夜间", "深色护眼");

  companion object {
    val DEFAULT: ChatTheme = Warm
    val OPTIONS: List<ChatTheme> = entries.toList()

    /**
     * Trims the saved value and matches ids, labels or alternate spellings; null or unknown values
     * fall back to Warm.
     */
    fun migrate(saved: String?): ChatTheme =
      when (saved?.trim()) {
        "warm", "暖白" -> Warm
        "soft-gray", "soft_gray", "浅灰" -> SoftGray
        "night", "dark", "夜间" -> Night
        else -> DEFAULT
      }
  }
}
