/*
 * Builds the launcher's root screen: a bottom tab bar over a layered backdrop, with the body
 * chosen by the selected tab. The running app's package name picks between two looks. A fixed
 * package name gets its own backdrop, colours and labels, and hands the whole body to SotcScreen.
 * Any other package shows a wallpaper image and swaps between HomeScreen, ModsScreen and
 * AboutScreen. The selected tab is held here as an enum ordinal; BottomNavigation writes it
 * through a callback and both body paths read it.
 */
package com.welvelix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.LogManager
import com.welvelix.android.data.SaveManager
import com.welvelix.android.feature.about.AboutScreen
import com.welvelix.android.feature.home.HomeScreen
import com.welvelix.android.feature.mods.ModsScreen
import com.welvelix.android.ui.components.LauncherColors

/**
 * Passes every callback, busy flag and message straight down without acting on them. The three AOT
 * parameters reach only SotcScreen; the other look never receives them.
 */
@Composable
fun LauncherScreen(
    onStartGame: () -> Unit,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
    onInstallBasePkg: () -> Unit,
    onInstallUpdatePkg: () -> Unit,
    pkgInstallBusy: Boolean,
    pkgInstallMessage: String?,
    pkgGeneration: Int,
    onBuildSotcAot: () -> Unit,
    aotBusy: Boolean,
    aotMessage: String?,
    saves: SaveManager,
    logs: LogManager,
    onChangeLanguage: (String) -> Unit
) {
    // Stores the ordinal rather than the enum, starting at HOME. Plain remember keeps it across
    // recompositions but not across activity recreation, so a rotation returns to HOME.
    val selectedTab = remember { mutableIntStateOf(LauncherTab.HOME.ordinal) }
    // The index only ever comes from an ordinal, set here or in onTabSelected, so the entries
    // lookup stays in range.
    val tab = LauncherTab.entries[selectedTab.intValue]
    // Compares the running package with one fixed name. The result drives every colour, label and
    // body choice below.
    val isSotcFlavor = LocalContext.current.packageName == "com.sotc.android.daedalus"
    // A transparent container lets the backdrop drawn inside the Box show through behind the
    // bottom bar's padding area.
    Scaffold(
        bottomBar = {
            BottomNavigation(
                selectedTab = tab,
                isSotcFlavor = isSotcFlavor,
                onTabSelected = { selectedTab.intValue = it.ordinal }
            )
        },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The bottom layer of the stack. The scrim and then the content are drawn over it in
            // declaration order.
            if (isSotcFlavor) {
                SotcBackdrop()
            } else {
                Image(
                    painter = painterResource(R.drawable.bg_wallpaper),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // A full-size radial scrim over the backdrop, so content stays readable. Its radius of
            // 950 is in pixels, not dp, so its reach on screen depends on display density.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            colors = if (isSotcFlavor) listOf(
                                Color(0x99081619),
                                Color(0xE0050A0B)
                            ) else listOf(
                                LauncherColors.backgroundTop.copy(alpha = 0.55f),
                                LauncherColors.backgroundBottom.copy(alpha = 0.85f)
                            ),
                            radius = 950f
                        )
                    )
            )
            // This path gets the raw tab index rather than the enum, so SotcScreen decides for
            // itself what each index shows.
            if (isSotcFlavor) {
                SotcScreen(
                    tabIndex = selectedTab.intValue,
                    onStartGame = onStartGame,
                    onChooseGameFolder = onChooseGameFolder,
                    onChooseUpdateFolder = onChooseUpdateFolder,
                    onInstallBasePkg = onInstallBasePkg,
                    onInstallUpdatePkg = onInstallUpdatePkg,
                    pkgInstallBusy = pkgInstallBusy,
                    pkgInstallMessage = pkgInstallMessage,
                    pkgGeneration = pkgGeneration,
                    saves = saves,
                    logs = logs,
                    onChangeLanguage = onChangeLanguage,
                    onBuildAot = onBuildSotcAot,
                    aotBusy = aotBusy,
                    aotMessage = aotMessage
                )
            } else {
                // The when is exhaustive over LauncherTab. A new enum entry will not compile until
                // it is given a screen here.
                when (tab) {
                    LauncherTab.HOME -> HomeScreen(
                        onStartGame = onStartGame,
                        onChooseGameFolder = onChooseGameFolder,
                        onChooseUpdateFolder = onChooseUpdateFolder,
                        onInstallBasePkg = onInstallBasePkg,
                        onInstallUpdatePkg = onInstallUpdatePkg,
                        pkgInstallBusy = pkgInstallBusy,
                        pkgInstallMessage = pkgInstallMessage,
                        pkgGeneration = pkgGeneration,
                        onChangeLanguage = onChangeLanguage
                    )
                    LauncherTab.MODS -> ModsScreen()
                    LauncherTab.ABOUT -> AboutScreen(saves = saves, logs = logs, onChangeLanguage = onChangeLanguage)
                }
            }
        }
    }
}

/**
 * Draws the three tab buttons and reports taps through onTabSelected. It never changes the
 * selection itself.
 */
@Composable
private fun BottomNavigation(
    selectedTab: LauncherTab,
    isSotcFlavor: Boolean,
    onTabSelected: (LauncherTab) -> Unit
) {
    // Spans the full width and centres the width-capped Row, so the pill sits in the middle on
    // wide screens.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSotcFlavor) Color(0xFF071013) else LauncherColors.backgroundBottom),
        contentAlignment = Alignment.Center
    ) {
        val isPt = LocalContext.current.resources.configuration.locales[0].language == "pt"
        val homeSelected = selectedTab == LauncherTab.HOME
        // The flavoured look uses fixed escaped strings, while the other look reads localized
        // string resources.
        val homeLabel = if (isSotcFlavor) (if (isPt) "\u9996\u9875" else "\u9996\u9875") else stringResource(R.string.nav_home)
        val modsSelected = selectedTab == LauncherTab.MODS
        val modsLabel = if (isSotcFlavor) "\u8865\u4E01" else stringResource(R.string.nav_mods)
        val aboutSelected = selectedTab == LauncherTab.ABOUT
        val aboutLabel = if (isSotcFlavor) (if (isPt) "\u5173\u4E8E" else "\u5173\u4E8E") else stringResource(R.string.nav_about)
        // Icons are single characters drawn as Text, not vector images, so their look depends on
        // the device font.
        val homeIcon = "\u2302"
        val modsIcon = "\u2699"
        val aboutIcon = "\u24D8"

        // Modifier order matters here. With the 420 dp cap and 20 dp of side padding, the rounded
        // pill is at most 380 dp wide. The outer background fills the padded margin, and only then
        // does clip round the inner background and border. Moving clip ahead of the padding would
        // round the whole strip instead.
        Row(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .background(if (isSotcFlavor) Color(0xFF071013) else LauncherColors.backgroundBottom)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(if (isSotcFlavor) SotcPalette.panel else LauncherColors.navSurface)
                .border(
                    border = BorderStroke(
                        1.dp,
                        (if (isSotcFlavor) SotcPalette.edge else LauncherColors.gold).copy(alpha = 0.35f)
                    ),
                    shape = RoundedCornerShape(28.dp)
                )
                .padding(4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Each item takes weight 1f, so the three share the pill's width equally whatever
            // their label length.
            NavItem(LauncherTab.HOME, homeSelected, homeLabel, homeIcon, isSotcFlavor, onTabSelected)
            NavItem(LauncherTab.MODS, modsSelected, modsLabel, modsIcon, isSotcFlavor, onTabSelected)
            NavItem(LauncherTab.ABOUT, aboutSelected, aboutLabel, aboutIcon, isSotcFlavor, onTabSelected)
        }
    }
}

/**
 * An extension of RowScope so that weight is available. This means it can only be called inside a
 * Row.
 */
@Composable
private fun RowScope.NavItem(
    tab: LauncherTab,
    selected: Boolean,
    label: String,
    icon: String,
    isSotcFlavor: Boolean,
    onTabSelected: (LauncherTab) -> Unit
) {
    // Clipping before background and clickable rounds both the highlight and the touch ripple. A
    // 26 dp radius on a 48 dp height is more than half of it, so the ends come out fully round.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(
                if (selected) (if (isSotcFlavor) SotcPalette.teal else LauncherColors.crimson)
                else Color.Transparent
            )
            .clickable { onTabSelected(tab) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Unselected items use LauncherColors.textMuted in both looks; only the selected colour
        // depends on the flavour.
        Text(
            text = icon,
            color = if (selected) (if (isSotcFlavor) SotcPalette.text else LauncherColors.textPrimary) else LauncherColors.textMuted,
            fontSize = 17.sp,
            lineHeight = 17.sp
        )
        // Labels are capped at one line within a 48 dp cell that already holds a 17 sp icon.
        Text(
            text = label,
            color = if (selected) (if (isSotcFlavor) SotcPalette.text else LauncherColors.textPrimary) else LauncherColors.textMuted,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.3.sp,
            maxLines = 1
        )
    }
}
