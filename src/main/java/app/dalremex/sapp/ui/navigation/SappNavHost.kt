/*
 * Builds the app's whole screen graph in one composable: a NavHost whose routes are plain strings,
 * plus three lambdas (back to home, back one step, open a route) that are handed to every screen
 * as callbacks. The lambdas are remembered against the controller, so recompositions pass the same
 * instances. A LaunchedEffect collects outside open requests while the host is in composition and
 * clears the stack back to home before it navigates. Navigation only reaches a destination whose
 * route string matches one of the patterns declared below.
 */
package app.dalremex.sapp.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import app.dalremex.sapp.ui.call.CallScreen
import app.dalremex.sapp.ui.call.DialScreen
import app.dalremex.sapp.ui.family.ContactEditScreen
import app.dalremex.sapp.ui.family.FamilyRoutes
import app.dalremex.sapp.ui.family.FamilyScreen
import app.dalremex.sapp.ui.family.FavoritesScreen
import app.dalremex.sapp.ui.family.PermissionsScreen
import app.dalremex.sapp.ui.family.RepliesScreen
import app.dalremex.sapp.ui.family.VoiceScreen
import app.dalremex.sapp.ui.family.HomeLookScreen
import app.dalremex.sapp.ui.family.ProtectionScreen
import app.dalremex.sapp.ui.family.VoicePickScreen
import app.dalremex.sapp.ui.home.HomeScreen
import app.dalremex.sapp.ui.messages.ConversationScreen
import app.dalremex.sapp.ui.messages.MessagesListScreen
import app.dalremex.sapp.ui.photos.PhotosScreen
import app.dalremex.sapp.ui.sos.SosScreen

import kotlinx.coroutines.flow.Flow

/**
 * The app's NavHost, starting at "home". Back goes one step back in the stack; if that fails,
 * back to home.
 * [requests] delivers open requests: each request first goes back to home and then opens the
 * requested destination.
 */
@Composable
fun SappNavHost(requests: Flow<OpenRequest>) {
    // The back stack of this controller is the only state that the three lambdas and the request
    // collector share.
    val navController = rememberNavController()
    // Back to home: everything above "home" is popped off the stack.
    val backToHome: () -> Unit = remember(navController) {
        { navController.popBackStack("home", inclusive = false) }
    }
    // The step-back pop comes first; backToHome() runs only when popBackStack() reports that it
    // did not pop back to a destination.
    val navBack: () -> Unit = remember(navController, backToHome) {
        { if (!navController.popBackStack()) backToHome() }
    }
    // launchSingleTop keeps a route from being stacked on itself, so opening "messages" twice in a
    // row leaves a single messages entry.
    val open: (String) -> Unit = remember(navController) {
        { route -> navController.navigate(route) { launchSingleTop = true } }
    }

    // The Unit key starts collection once for this host and does not restart it on recomposition;
    // collection is cancelled when the host leaves composition.
    LaunchedEffect(Unit) {
        requests.collect { req ->
            backToHome()
            // Clearing the stack first means that two requests in a row never pile up screens on
            // each other.
            when (req) {
                is OpenRequest.Conversation -> {
                    // "messages" is pushed under the conversation, giving home → messages →
                    // messages/{key}, so back from the conversation lands on the list and not on
                    // home.
                    open("messages")
                    open(Routes.conversation(req.key))
                }
                // backToHome() above is all Home needs.
                OpenRequest.Home -> Unit
            }
        }
    }

    // No transition animations between screens.
    NavHost(
        navController = navController,
        startDestination = "home",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        composable("home") {
            // Home is the root of the stack, so its callbacks only open screens and none of them
            // go back.
            HomeScreen(
                onOpenMessages = { open("messages") },
                onOpenPhotos = { open("photos") },
                onOpenCall = { open("call") },
                onHelp = { open("sos") },
                onFamily = { open("family") },
            )
        }

        composable("messages") {
            MessagesListScreen(
                onOpenConversation = { open(Routes.conversation(it)) },
                onBack = navBack,
                onHome = backToHome,
            )
        }

        composable(
            "messages/{key}",
            arguments = listOf(navArgument("key") { type = NavType.StringType }),
        ) {
            // The key is declared as a String argument on this back-stack entry, and the screen
            // itself is passed only callbacks.
            ConversationScreen(
                onBack = navBack,
                onHome = backToHome,
            )
        }

        composable("photos") {
            PhotosScreen(onBack = navBack, onHome = backToHome)
        }

        composable("call") {
            // Dialing pushes "call/dial" above "call", so navBack from the dial screen returns to
            // the call screen.
            CallScreen(
                onDial = { open("call/dial") },
                onBack = navBack,
                onHome = backToHome,
            )
        }

        composable("call/dial") {
            DialScreen(onBack = navBack, onHome = backToHome)
        }

        composable("sos") {
            SosScreen(onBack = navBack, onHome = backToHome)
        }

        // Family hub with its own subscreens.
        composable("family") {
            // The screen gets open itself, so it can push any route by string, such as the family
            // destinations declared below.
            FamilyScreen(onNavigate = open, onBack = navBack, onHome = backToHome)
        }
        composable("family/favorites") {
            // Editing pushes the contact route above favorites, and ContactEditScreen's onDone is
            // navBack, so finishing an edit returns here.
            FavoritesScreen(
                onEdit = { id -> open(FamilyRoutes.contact(id)) },
                onBack = navBack,
                onHome = backToHome,
            )
        }
        // The id is read as a Long; if the arguments are missing, the screen gets 0L as id.
        composable(
            "family/contact/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType }),
        ) { entry ->
            ContactEditScreen(
                id = entry.arguments?.getLong("id") ?: 0L,
                onDone = navBack,
                onHome = backToHome,
            )
        }
        composable("family/replies") {
            RepliesScreen(onBack = navBack, onHome = backToHome)
        }
        composable("family/voice") {
            VoiceScreen(onBack = navBack, onHome = backToHome)
        }
        composable("family/permissions") {
            PermissionsScreen(onBack = navBack, onHome = backToHome)
        }
        composable("family/protection") {
            ProtectionScreen(onBack = navBack, onHome = backToHome)
        }
        composable("family/home-look") {
            HomeLookScreen(onBack = navBack, onHome = backToHome)
        }
        composable("family/voice-pick") {
            VoicePickScreen(onBack = navBack, onHome = backToHome)
        }
    }
}
