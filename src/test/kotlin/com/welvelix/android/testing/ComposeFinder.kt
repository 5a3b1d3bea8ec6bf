/*
 * Finds and clicks Compose nodes in Robolectric tests without a Compose test rule. Window roots
 * come from WindowManagerGlobal by reflection, and each view tree is searched for ViewRootForTest
 * hosts. Each host's unmerged semantics tree is flattened in pre-order, and nodes are matched on
 * their Text or EditableText. click runs the OnClick action of the node or its nearest ancestor
 * that has one, then idles the main looper so posted work and recomposition run.
 */
package com.welvelix.android.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Minimal stand-in for ui-test-junit4 (not served by the registry): walk Compose semantics trees. */
object ComposeFinder {
    /**
     * Advances the paused main looper by ms of clock time and runs whatever falls due, frames
     * included.
     */
    fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun composeRoots(view: View): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** All window root views (activity, dialogs, popups) via WindowManagerGlobal.mViews. */
    @Suppress("UNCHECKED_CAST")
    fun allWindowRoots(): List<View> {
        val wmgClass = Class.forName("android.view.WindowManagerGlobal")
        val wmg = wmgClass.getMethod("getInstance").invoke(null)
        val f = wmgClass.getDeclaredField("mViews").apply { isAccessible = true }
        // The copy keeps later window adds and removes from changing the list while callers
        // iterate it.
        return ArrayList(f.get(wmg) as List<View>)
    }

    fun allNodes(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps a Button's Text as its own child node, which is why click has to
        // climb to an ancestor.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * All Text entries plus any editable text; a node with neither gives an empty list, so it
     * never matches.
     */
    fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allTextsEverywhere(): List<String> =
        allWindowRoots().flatMap { composeRoots(it) }.flatMap { allNodes(it) }.flatMap { texts(it) }

    fun findAll(text: String): List<SemanticsNode> =
        allWindowRoots().flatMap { composeRoots(it) }.flatMap { allNodes(it) }.filter { text in texts(it) }

    fun findText(text: String): SemanticsNode? = findAll(text).firstOrNull()

    /** Clicks the node, or its nearest clickable ancestor (Button's Text sits inside the clickable node). */
    fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        // Climbs parents until one has OnClick; if none does, n ends null and the next line fails
        // with the node in the message.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = requireNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "no clickable for $node" }
        action()
        idle()
    }
}
