/*
 * Plays script turns in order through a suspending callback, pausing delayMs between turns.
 */
package com.ixririo.agentsquare.chat

import com.ixririo.agentsquare.domain.ScriptTurn
import kotlinx.coroutines.delay

class AutoDialoguePlayer(private val delayMs: Long = 900L) {
    suspend fun play(script: List<ScriptTurn>, onTurn: suspend (ScriptTurn) -> Unit) {
        script.forEachIndexed { index, turn ->
            onTurn(turn)
            // Skipping the pause after the last turn lets play return at once.
            if (index != script.lastIndex) {
                delay(delayMs)
            }
        }
    }
}
