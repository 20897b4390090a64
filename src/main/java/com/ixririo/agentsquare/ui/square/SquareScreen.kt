/*
 * Shows the locally available agent packages as horizontal pages, with pull-to-refresh that syncs
 * a remote catalog and then reloads them. SquareScreen builds the cache, settings store, catalog
 * client and loader once, and fills the list from the loader right away. On first entry it also
 * starts a silent sync if a catalog URL is set. Both that sync and the pull gesture go through
 * refreshCatalog. It runs on the screen's coroutine scope, sets the refreshing flag and package
 * list through setter lambdas, and reports through the shared snackbar host.
 */
package com.ixririo.agentsquare.ui.square

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ixririo.agentsquare.data.AgentCache
import com.ixririo.agentsquare.data.AgentPackageLoader
import com.ixririo.agentsquare.data.CatalogClient
import com.ixririo.agentsquare.data.SettingsStore
import com.ixririo.agentsquare.domain.AgentPackage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SquareScreen(
    onOpenProfile: (String) -> Unit,
    onOpenChat: (String, String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Every helper below gets the application context, so none of the remembered objects holds a
    // reference to the activity.
    val context = LocalContext.current.applicationContext
    // One cache instance, rooted at the agents folder under filesDir, is passed to the catalog
    // client and to every loader built here or in refreshCatalog.
    val cache = remember { AgentCache(File(context.filesDir, "agents")) }
    val settingsStore = remember { SettingsStore(context) }
    val catalogClient = remember { CatalogClient(cache) }
    val loader = remember { AgentPackageLoader.resolving(context, cache) }

    // loadAll runs synchronously during the first composition. The remembered result is replaced
    // only through the setPackages lambda passed to refreshCatalog.
    var packages by remember { mutableStateOf(loader.loadAll()) }
    var refreshing by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once per entry into composition. A blank URL skips the sync entirely.
    // showLocalHint=false only suppresses the local-only message, because refreshCatalog reads the
    // URL again itself.
    LaunchedEffect(Unit) {
        val url = settingsStore.loadCatalogBaseUrl()
        if (url.isNotBlank()) {
            refreshCatalog(
                scope, settingsStore, catalogClient, context, cache,
                snackbarHostState, { refreshing = it }, { packages = it },
                showLocalHint = false,
            )
        }
    }

    // The pull gesture uses the default showLocalHint=true. With a blank URL it still reloads
    // local packages and shows the local hint.
    val pullState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = {
            refreshCatalog(
                scope, settingsStore, catalogClient, context, cache,
                snackbarHostState, { refreshing = it }, { packages = it },
            )
        },
    )

    // The lambda reads the packages state, so the page count follows each refreshed list. For
    // example, a refresh from 5 agents to 3 leaves 3 pages.
    val pagerState = rememberPagerState(pageCount = { packages.size })

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SquareScreenTitle() },
                actions = { SquareScreenActions(onOpenSettings = onOpenSettings) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.92f)
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .pullRefresh(pullState),
        ) {
            // The pull-refresh modifier and indicator sit outside this branch, and the empty text
            // fills the screen as a vertical scroll that hands the pull on to them, so an empty
            // screen can still be pulled to sync.
            if (packages.isEmpty()) {
                Text(
                    text = "暂无 Agent",
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .wrapContentSize(Alignment.Center),
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // One extra page on each side of the visible one stays composed.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                ) { page ->
                    AgentPage(
                        agent = packages[page],
                        onChat = onOpenChat,
                        onInfo = onOpenProfile,
                    )
                }
            }
            // It comes after the content in the Box, so it is drawn above both the pager and the
            // empty text.
            PullRefreshIndicator(
                refreshing = refreshing,
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * Syncs the catalog, reloads the local agents and reports the result in a snackbar.
 * With a blank catalog URL the hint is only shown when [showLocalHint] is set.
 */
private fun refreshCatalog(
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    catalogClient: CatalogClient,
    context: Context,
    cache: AgentCache,
    snackbarHostState: SnackbarHostState,
    setRefreshing: (Boolean) -> Unit,
    setPackages: (List<AgentPackage>) -> Unit,
    showLocalHint: Boolean = true,
) {
    // The coroutine belongs to the composition's scope and is cancelled when SquareScreen leaves
    // composition.
    scope.launch {
        setRefreshing(true)
        try {
            val base = settingsStore.loadCatalogBaseUrl()
            catalogClient.refreshCatalog(base)
            // A new loader is built after the sync, and only its list is pushed to the screen. The
            // loader remembered in SquareScreen is left unchanged.
            val freshLoader = AgentPackageLoader.resolving(context, cache)
            val next = freshLoader.loadAll()
            setPackages(next)
            val message = when {
                // This leaves the coroutine without a snackbar, but only after the new packages
                // have been set. The finally block still clears the refreshing flag.
                base.isBlank() && !showLocalHint -> return@launch
                base.isBlank() -> "已刷新本地 Agent（未配置 Catalog URL）"
                else -> "已同步 ${next.size} 个 Agent"
            }
            snackbarHostState.showSnackbar(message)
        } catch (e: Exception) {
            // Any exception from reading the URL, syncing or loading shows its message, or the
            // fallback text. If it is thrown before setPackages, the previous list stays on
            // screen.
            snackbarHostState.showSnackbar(e.message ?: "同步失败")
        } finally {
            // This runs on success, on the early return and on failure, so the indicator always
            // stops.
            setRefreshing(false)
        }
    }
}
