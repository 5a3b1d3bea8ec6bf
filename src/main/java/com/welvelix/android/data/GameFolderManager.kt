/*
 * Lets the user register a storage folder as the game folder or the update folder, saving only its
 * file path in shared preferences and never copying it. Choosing a folder first makes sure storage
 * access is granted, then opens a styled dialog that launches the system document-tree picker. The
 * folder kind is held in pendingFolderKind across the permission step, so the host Activity must
 * forward both onRequestPermissionsResult and onActivityResult here. The returned tree URI is
 * turned into a File path, searched one level down for title-ID subfolders, checked by isGame and
 * validate, and then stored under the kind's preference key.
 */
package com.welvelix.android.data

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.welvelix.android.R
import com.welvelix.android.ui.components.LauncherColors
import java.io.File
import ro.cymerel.fexdroid.SotcPaths

/**
 * Gerencia a escolha da pasta do jogo pelo usuário.
 *
 * A pasta não é copiada — apenas registrada nas preferências.
 */
class GameFolderManager(private val activity: Activity) {

    /**
     * Request codes distinguish this class's results in the Activity callbacks, so they must not
     * clash with other request codes the Activity uses.
     */
    companion object {
        const val REQUEST_STORAGE = 1002
        const val REQUEST_GAME_FOLDER = 1001
        const val REQUEST_UPDATE_FOLDER = 1007
        const val REQUEST_ALL_FILES_FOLDER = 1013

        // Title IDs aceitos; também procurados como subpastas da pasta escolhida
        private val SERIALS = arrayOf("CUSA01715", "CUSA01740", "CUSA00900", "CUSA00207", "CUSA00208", "CUSA00299",
            "CUSA01363", "CUSA03179", "CUSA03014", "CUSA03023")
    }

    /**
     * Selects the rules for one build by package name: with true, folders are also checked against
     * param.sfo and a different serial list.
     */
    private val isSotc: Boolean
        get() = activity.packageName == "com.sotc.android.daedalus"

    /**
     * Serials used both as accepted TITLE_IDs in isGame and as subfolder names searched in
     * onFolderResult.
     */
    private val validSerials: Array<String>
        get() = if (isSotc) arrayOf("CUSA08809", "CUSA08034", "CUSA08804") else SERIALS

    /**
     * Rewrites dialog text for the isSotc build by plain substring replacement; other builds get
     * the text unchanged.
     */
    private fun title(value: String): String {
        return if (isSotc) {
            value.replace("God of War III", "Shadow of the Colossus")
                .replace("CUSA01740", "CUSA08809")
        } else value
    }

    /**
     * prefKey is the shared-preferences key under which the chosen folder path for this kind is
     * saved.
     */
    private enum class Kind(val prefKey: String) {
        GAME("game_dir"),
        UPDATE("update_dir")
    }

    /**
     * Remembers which kind of folder was requested while a permission screen or prompt is open; it
     * is cleared once the result is handled or the request is cancelled.
     */
    private var pendingFolderKind: Kind? = null

    /**
     * The preferences file name comes from SotcPaths, so all reads and writes here share that one
     * file.
     */
    private fun prefs() = activity.getSharedPreferences(SotcPaths.prefsName(activity), Context.MODE_PRIVATE)

    /** True if the user previously selected a valid game folder that still exists. */
    fun hasGameFolder(): Boolean {
        // A saved path alone is not enough: the folder is checked again, so a deleted or emptied
        // folder counts as not set.
        val path = prefs().getString("game_dir", null) ?: return false
        return isGame(File(path))
    }

    /** Caminho salvo da pasta "atualização" do jogo, se houver. */
    fun updateFolder(): String? = prefs().getString("update_dir", null)

    /**
     * True se há uma pasta de atualização válida (contém eboot.bin) e diferente da pasta do jogo.
     */
    fun hasUpdateFolder(): Boolean {
        // Returns false when either path is missing, when the update folder fails isGame, or when
        // both paths resolve to the same folder.
        val update = updateFolder() ?: return false
        val gameDir = prefs().getString("game_dir", null) ?: return false
        return isGame(File(update)) && !sameAs(File(update), File(gameDir))
    }

    /** Guarantees a valid folder is set. Shows a picker only on first run (no saved folder). */
    fun ensureGameFolder() {
        // Only shows the picker when no valid game folder is saved, so it can be called on every
        // launch.
        if (hasGameFolder()) return
        chooseGameFolder()
    }

    /** Lets the user pick (or re-pick) the game folder. */
    fun chooseGameFolder() = chooseFolder(Kind.GAME)

    /** Lets the user pick (or re-pick) the update folder. */
    fun chooseUpdateFolder() = chooseFolder(Kind.UPDATE)

    /**
     * Only the update path is removed; the game folder stays saved.
     */
    fun clearUpdateFolder() = prefs().edit().remove("update_dir").apply()

    /**
     * With targetSdk at R or above, access comes from the all-files-access settings screen; below
     * that, from the runtime storage permission. Each branch either opens the folder dialog at
     * once or returns and waits for the matching callback.
     */
    private fun chooseFolder(kind: Kind) {
        val targetSdk = activity.applicationInfo.targetSdkVersion
        if (targetSdk >= Build.VERSION_CODES.R) {
            // Without all-files access the path built from the picker's URI could not be read, so
            // the user is sent to the settings screen first.
            if (!Environment.isExternalStorageManager()) {
                pendingFolderKind = kind
                AlertDialog.Builder(activity)
                    .setTitle("Acesso à pasta do jogo")
                    .setMessage("Para executar o jogo de uma pasta escolhida, autorize o acesso aos arquivos deste aplicativo. O jogo não será copiado.")
                    .setPositiveButton("Permitir") { _, _ ->
                        try {
                            // The settings screen's result arrives in onFolderResult under
                            // REQUEST_ALL_FILES_FOLDER, where access is checked again.
                            activity.startActivityForResult(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:${activity.packageName}")
                                ),
                                REQUEST_ALL_FILES_FOLDER
                            )
                        } catch (e: Exception) {
                            // The settings screen never opened, so the pending kind is dropped and
                            // no callback will follow.
                            pendingFolderKind = null
                            AlertDialog.Builder(activity)
                                .setMessage("Não foi possível abrir a permissão: ${e.message}")
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }
                    .setNegativeButton("Cancelar") { _, _ -> pendingFolderKind = null }
                    .show()
                return
            }
            showFolderDialog(kind)
            return
        }
        // Legacy path: the result comes back through onPermissionResult with REQUEST_STORAGE.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pendingFolderKind = kind
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_STORAGE
            )
            return
        }
        showFolderDialog(kind)
    }

    /** Call this from the Activity's onRequestPermissionsResult. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_STORAGE) return
        // The pending kind lives only in this instance; if it is null, the request is treated as a
        // game-folder request.
        val kind = pendingFolderKind ?: Kind.GAME
        pendingFolderKind = null
        // Only the first grant result, for READ_EXTERNAL_STORAGE, decides whether the folder
        // dialog opens.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFolderDialog(kind)
        } else {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.storage_permission_title))
                .setMessage(activity.getString(R.string.storage_permission_message))
                .setPositiveButton(activity.getString(R.string.dialog_ok), null)
                .show()
        }
    }

    /** Call this from the Activity's onActivityResult to handle SAF folder picker result. */
    fun onFolderResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the return from the all-files-access screen; its result code is ignored and the
        // permission itself is checked again.
        if (requestCode == REQUEST_ALL_FILES_FOLDER) {
            val kind = pendingFolderKind ?: Kind.GAME
            pendingFolderKind = null
            if (Environment.isExternalStorageManager()) {
                showFolderDialog(kind)
            } else {
                AlertDialog.Builder(activity)
                    .setMessage("Acesso aos arquivos não autorizado. Você ainda pode instalar um PKG ou escolher a pasta depois.")
                    .setPositiveButton("OK", null)
                    .show()
            }
            return
        }

        // Request codes not owned by this class are ignored, so other results can pass through the
        // same callback.
        val kind = when (requestCode) {
            REQUEST_GAME_FOLDER -> Kind.GAME
            REQUEST_UPDATE_FOLDER -> Kind.UPDATE
            else -> return
        }
        // A cancelled picker or a missing URI leaves the saved preference unchanged.
        if (resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        var dir = folderOf(uri)
        // If the chosen folder is not a game itself, each serial subfolder is tried in
        // validSerials order and the first that passes isGame is used; e.g. picking
        // /storage/emulated/0/Games that holds CUSA01715/eboot.bin selects that subfolder.
        if (dir != null && !isGame(dir)) {
            for (serial in validSerials) {
                val candidate = File(dir, serial)
                if (isGame(candidate)) {
                    dir = candidate; break
                }
            }
        }
        // A failed check shows a dialog whose button reopens the folder dialog for the same kind,
        // so the user can retry.
        val error = validate(kind, dir)
        if (error != null) {
            AlertDialog.Builder(activity)
                .setTitle(
                    if (kind == Kind.UPDATE) activity.getString(R.string.not_a_game_update_folder)
                    else activity.getString(R.string.not_a_game_folder)
                )
                .setMessage(error)
                .setPositiveButton(activity.getString(R.string.choose_again)) { _, _ ->
                    showFolderDialog(kind)
                }
                .show()
        } else {
            // validate returns null only for a non-null dir, so the path stored here is the
            // checked and possibly adjusted folder.
            prefs().edit().putString(kind.prefKey, dir!!.path).apply()
        }
    }

    /** Valida a pasta escolhida; retorna a mensagem de erro ou null se for válida. */
    private fun validate(kind: Kind, dir: File?): String? = when {
        // A null dir means the tree URI could not be turned into a path.
        dir == null -> activity.getString(R.string.no_eboot)
        !isGame(dir) -> {
            if (isSotc) "Selected folder must contain eboot.bin and a supported SotC param.sfo (CUSA08809 / CUSA08034): ${dir.path}"
            else activity.getString(R.string.no_eboot_path_fmt, dir.path)
        }
        // Update folders are also rejected when they resolve to the saved game folder.
        kind == Kind.UPDATE -> {
            // An empty value means no game folder is saved, which skips the same-folder check.
            val gameDir = prefs().getString("game_dir", null) ?: ""
            if (gameDir.isNotEmpty() && sameAs(dir, File(gameDir))) activity.getString(R.string.update_same_as_game) else null
        }
        else -> null
    }

    /**
     * Canonical paths resolve symlinks and relative parts; if that throws, plain absolute paths
     * are compared instead.
     */
    private fun sameAs(a: File, b: File): Boolean = try {
        a.canonicalFile == b.canonicalFile
    } catch (_: Exception) {
        a.absolutePath == b.absolutePath
    }

    /**
     * Builds the dialog in code with launcher colours; the only action is the choose button, which
     * launches the document-tree picker.
     */
    private fun showFolderDialog(kind: Kind) {
        // The current path, if any, is appended to the body text so the user sees what is selected
        // now.
        val current = prefs().getString(kind.prefKey, null)
        val isUpdate = kind == Kind.UPDATE

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(22), dp(24), dp(24))
            background = roundedBackground(LauncherColors.navSurface.toArgb(), LauncherColors.gold.toArgb(), 20)
        }
        val eyebrow = TextView(activity).apply {
            text = if (isUpdate) activity.getString(R.string.folder_eyebrow_update) else activity.getString(R.string.folder_eyebrow_game)
            textSize = 11f
            letterSpacing = 0.18f
            setTextColor(LauncherColors.gold.toArgb())
        }
        val title = TextView(activity).apply {
            text = if (isUpdate) activity.getString(R.string.folder_title_update) else activity.getString(R.string.folder_title_game)
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(LauncherColors.textPrimary.toArgb())
            setPadding(0, dp(7), 0, 0)
        }
        val body = TextView(activity).apply {
            text = this@GameFolderManager.title(if (isUpdate) activity.getString(R.string.folder_message_update) else activity.getString(R.string.folder_message_game)) +
                (if (current != null) activity.getString(R.string.folder_current_selection_fmt, current) else "")
            textSize = 14f
            setTextColor(LauncherColors.textMuted.toArgb())
            setLineSpacing(0f, 1.15f)
            setPadding(0, dp(12), 0, dp(20))
        }
        val choose = TextView(activity).apply {
            text = if (isUpdate) activity.getString(R.string.folder_choose_update) else activity.getString(R.string.folder_choose_game)
            gravity = Gravity.CENTER
            textSize = 13f
            letterSpacing = 0.08f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(LauncherColors.textPrimary.toArgb())
            background = roundedBackground(LauncherColors.crimson.toArgb(), LauncherColors.gold.toArgb(), 12)
            setPadding(0, dp(15), 0, dp(15))
            isFocusable = true
        }
        content.addView(eyebrow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(choose, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))

        // Cancelable only when a folder is already saved or for the update kind, so the first
        // game-folder pick can't be dismissed.
        val dialog = AlertDialog.Builder(activity)
            .setView(content)
            .setCancelable(current != null || isUpdate)
            .create()

        // The dialog is dismissed before the picker starts; if no app handles
        // ACTION_OPEN_DOCUMENT_TREE, the exception text is shown instead.
        choose.setOnClickListener {
            dialog.dismiss()
            try {
                activity.startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                    if (isUpdate) REQUEST_UPDATE_FOLDER else REQUEST_GAME_FOLDER
                )
            } catch (e: Exception) {
                AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.no_folder_picker_fmt, e.toString()))
                    .setPositiveButton(activity.getString(R.string.dialog_ok), null)
                    .show()
            }
        }
        dialog.show()
        // The window is adjusted after show(): a transparent window background lets the rounded
        // content background show, and the width is fixed at 350dp.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(dp(350), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The isSotc build also needs sce_sys/param.sfo to be readable and its TITLE_ID to be listed
     * in validSerials.
     */
    private fun isGame(dir: File?): Boolean {
        if (dir == null || !File(dir, "eboot.bin").isFile) return false
        if (!isSotc) return true // GoW build: any folder with eboot.bin is acceptable
        val params = GameSfo.read(File(dir, "sce_sys/param.sfo")) ?: return false
        // TITLE_ID is uppercased before the lookup; a missing key gives null, which is not in the
        // list, so the folder fails.
        return params["TITLE_ID"]?.uppercase() in validSerials
    }

    /** Converte a URI SAF (document tree) no caminho real de arquivo, ou null. */
    private fun folderOf(tree: Uri): File? = try {
        // The tree document id has the form volume:relative path; e.g. "primary:Games/X" maps to
        // the external storage directory plus Games/X, and "ABCD-1234:Games" maps to
        // /storage/ABCD-1234/Games.
        val doc = DocumentsContract.getTreeDocumentId(tree)
        val colon = doc.indexOf(':')
        val volume = if (colon < 0) doc else doc.substring(0, colon)
        val sub = if (colon < 0) "" else doc.substring(colon + 1)
        val root = if (volume.equals("primary", true)) Environment.getExternalStorageDirectory()
                   else File("/storage/$volume")
        // With no part after the colon the volume root itself is returned; any exception in
        // parsing yields null.
        if (sub.isEmpty()) root else File(root, sub)
    } catch (_: Exception) {
        null
    }

    /**
     * Converts dp to pixels by truncation; e.g. 24dp at density 2.75 gives 66px.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Corner radius is given in dp and the stroke is always 1dp wide.
     */
    private fun roundedBackground(fill: Int, stroke: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            setStroke(dp(1), stroke)
        }
    }
}
