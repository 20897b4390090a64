/*
 * Defines the app's navigation as four string routes in one NavHost starting at "square". Screens
 * receive plain callbacks instead of the controller, and the profile, chat and settings routes
 * share one lambda that pops the back stack.
 */
package com.ixririo.agentsquare.ui.nav

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixririo.agentsquare.ui.chat.ChatScreen
import com.ixririo.agentsquare.ui.profile.ProfileScreen
import com.ixririo.agentsquare.ui.settings.SettingsScreen
import com.ixririo.agentsquare.ui.square.SquareScreen
import com.ixririo.agentsquare.ui.theme.ChatTheme

/** The app's routes: the Square first, then an agent's profile, a chat, and the settings. */
@Composable
fun AppNav(onThemeChange: (ChatTheme) -> Unit) {
    val nav = rememberNavController()
    // The Boolean returned by popBackStack is discarded.
    val back: () -> Unit = { nav.popBackStack() }
    NavHost(navController = nav, startDestination = "square") {
        composable("square") {
            SquareScreen(
                onOpenProfile = { agentId -> nav.navigate("profile/${Uri.encode(agentId)}") },
                onOpenChat = { agentId, topicId ->
                    nav.navigate("chat/${Uri.encode(agentId)}?topicId=${Uri.encode(topicId)}")
                },
                onOpenSettings = { nav.navigate("settings") },
            )
        }
        // A missing argument becomes "" instead of null.
        composable("profile/{agentId}") { entry ->
            ProfileScreen(agentId = entry.arguments?.getString("agentId").orEmpty(), onBack = back)
        }
        // topicId is an optional, nullable query argument, so "chat/{agentId}" without it also
        // matches. customTopic is always null from this route.
        composable(
            "chat/{agentId}?topicId={topicId}",
            arguments = listOf(navArgument("topicId") { type = NavType.StringType; nullable = true }),
        ) { entry ->
            ChatScreen(
                agentId = entry.arguments?.getString("agentId").orEmpty(),
                topicId = entry.arguments?.getString("topicId"),
                customTopic = null,
                onBack = back,
            )
        }
        // The theme callback is passed through so that saving settings can restyle the app.
        composable("settings") {
            SettingsScreen(onThemeChange = onThemeChange, onBack = back)
        }
    }
}
