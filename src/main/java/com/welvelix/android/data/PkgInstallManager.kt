/*
 * Installs a PKG archive picked through Android document pickers by running an external extractor
 * binary on real filesystem paths. pick() handles legacy storage permissions and opens the file
 * picker. onPickerResult() records the file and, for base installs, a destination tree, and may
 * first send the user to the all-files-access settings screen. startSelectedInstall() then runs
 * install() on a single worker thread, and install() validates paths, signature and title ids
 * before calling execute(). The host activity must forward permission and activity results here,
 * and progress is reported through onState.
 */
package com.welvelix.android.data

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import ro.cymerel.fexdroid.RuntimeInstaller
import ro.cymerel.fexdroid.SotcPaths
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Installs PKGs by extracting them directly into the directory selected by the Android document picker.
class PkgInstallManager(
    private val activity: Activity,
    private val onState: (Boolean, String) -> Unit,
) {
    /**
     * Request codes the host must pass to onPickerResult and onPermissionResult. onPickerResult
     * returns false for any other code.
     */
    companion object {
        const val REQUEST_BASE_PKG = 1008
        const val REQUEST_UPDATE_PKG = 1009
        const val REQUEST_BASE_DIRECTORY = 1010
        const val REQUEST_UPDATE_DIRECTORY = 1011
        const val REQUEST_ALL_FILES_ACCESS = 1012
        const val REQUEST_STORAGE = 1014

        /**
         * Accepts exactly "CUSA" followed by five digits, ignoring case. For example, "cusa12345"
         * matches and "CUSA1234" does not.
         */
        private val TITLE_PATTERN = Regex("^CUSA[0-9]{5}$", RegexOption.IGNORE_CASE)
    }

    /**
     * Looked up on every access from the file named by SotcPaths.prefsName. The keys game_dir and
     * update_dir are read here, and install() writes them.
     */
    private val preferences
        get() = activity.getSharedPreferences(SotcPaths.prefsName(activity), Context.MODE_PRIVATE)

    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set through compareAndSet in startSelectedInstall and reset on the UI thread after the
     * worker finishes. pick() refuses to start while it is true.
     */
    private val installing = AtomicBoolean(false)
    /**
     * Holds the picked PKG from the file picker result until startSelectedInstall consumes it or
     * clearSelection drops it.
     */
    private var selected: Selection? = null
    /**
     * For base installs this is the document tree the user chose. For updates it is a file URI
     * built from game_dir.
     */
    private var selectedDestination: Uri? = null
    /**
     * Non-null only while a storage permission request is outstanding. It records whether that
     * request came from an update pick, so onPermissionResult can replay the same pick.
     */
    private var pendingPermissionUpdate: Boolean? = null

    /**
     * True when LanguageManager.read returns "pt". text() then returns its Portuguese argument,
     * otherwise the English one.
     */
    private val pt get() = LanguageManager.read(activity) == "pt"
    private fun text(en: String, pt: String) = if (this.pt) pt else en
    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    fun pickBasePkg() = pick(update = false)
    fun pickUpdatePkg() = pick(update = true)

    /**
     * Checks run in a fixed order: busy state, then the update precondition, then legacy
     * permissions, and finally the file picker is opened.
     */
    private fun pick(update: Boolean) {
        // Blocks a new pick while an install runs, while a picked file is still waiting for its
        // destination, or while a permission prompt is open.
        if (installing.get() || selected != null || pendingPermissionUpdate != null) {
            Toast.makeText(
                activity,
                text("Finish the current selection before installing another PKG", "Finalize a seleção anterior antes de instalar outro PKG"),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        if (update) {
            val game = preferences.getString("game_dir", null)?.let(::File)
            // Without an installed base game the pick stops with this message in a toast.
            if (game == null || !File(game, "eboot.bin").isFile) {
                toast(text("Select or install the base game before the update", "Selecione ou instale o jogo base antes do update"))
                return
            }
        }
        // Only apps targeting below Android 11 (R) request READ and WRITE_EXTERNAL_STORAGE here.
        // Newer targets are covered later by needsAllFilesAccess.
        if (activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.R &&
            (
                activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                )
        ) {
            // Stored before the request so that onPermissionResult knows which mode to resume.
            pendingPermissionUpdate = update
            activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE,
            )
            return
        }
        activity.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type is allowed. A wrong file is rejected later by the signature check
                // in install().
                type = "*/*"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            if (update) REQUEST_UPDATE_PKG else REQUEST_BASE_PKG,
        )
    }

    /**
     * Clears pendingPermissionUpdate before calling pick(update). Otherwise pick()'s own guard
     * would refuse the replay. Results for other codes, or results with no pending request, are
     * ignored.
     */
    fun onPermissionResult(request: Int, grantResults: IntArray) {
        if (request != REQUEST_STORAGE) return
        val update = pendingPermissionUpdate ?: return
        pendingPermissionUpdate = null
        // An empty grant array is treated the same as a denial.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            toast(text("Storage permission was not granted. Installation has not started.", "Permissão de armazenamento não concedida. A instalação não foi iniciada."))
            return
        }
        pick(update)
    }

    /**
     * Returns true for every request code this class owns, including cancelled picks, and false
     * otherwise. It can throw IllegalStateException when the base game is missing or the folder
     * picker cannot open, so the caller must catch it.
     */
    fun onPickerResult(request: Int, result: Int, data: Intent?): Boolean {
        when (request) {
            REQUEST_BASE_PKG, REQUEST_UPDATE_PKG -> {
                // A cancelled or empty pick consumes the result and changes no state.
                if (result != Activity.RESULT_OK || data?.data == null) return true
                val update = request == REQUEST_UPDATE_PKG
                selected = Selection(data.data!!, update)
                // Updates skip the folder picker and extract into the stored game_dir.
                // localDocumentFile accepts that file URI only while it still equals game_dir.
                if (update) {
                    val game = preferences.getString("game_dir", null)?.let(::File)
                    // The base game is checked again because this result arrives after pick() ran
                    // its own check.
                    if (game == null || !File(game, "eboot.bin").isFile) {
                        clearSelection()
                        throw IllegalStateException(text("Select or install the base game before the update", "Selecione ou instale o jogo base antes do update"))
                    }
                    selectedDestination = Uri.fromFile(game)
                    startSelectedInstall()
                    return true
                }
                // For a base install, asks for a document tree with read, write and persistable
                // grants.
                try {
                    activity.startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                        ),
                        if (update) REQUEST_UPDATE_DIRECTORY else REQUEST_BASE_DIRECTORY,
                    )
                } catch (e: Exception) {
                    // Dropping the selection lets a later pick() get past its guard.
                    selected = null
                    throw IllegalStateException(text("Could not open the folder picker: ${e.message}", "Não foi possível abrir o seletor de pastas: ${e.message}"))
                }
                return true
            }
            REQUEST_BASE_DIRECTORY, REQUEST_UPDATE_DIRECTORY -> {
                val current = selected
                // A missing selection, a cancelled tree pick, or a mode that differs from the
                // selection discards both pending values.
                if (result != Activity.RESULT_OK || data?.data == null || current == null || update(request) != current.update) {
                    selected = null
                    selectedDestination = null
                    return true
                }
                selectedDestination = data.data
                try {
                    // Persisting the grant is best effort, and a SecurityException is swallowed.
                    // install() works on filesystem paths resolved by localDocumentFile, not on
                    // this URI grant.
                    activity.contentResolver.takePersistableUriPermission(
                        data.data!!,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                } catch (_: SecurityException) {
                }
                // When all-files access is still needed, the user is sent to the settings screen.
                // Both Cancel and dismissal clear the selection. The REQUEST_ALL_FILES_ACCESS
                // branch continues the flow once the user returns.
                if (needsAllFilesAccess()) {
                    AlertDialog.Builder(activity)
                        .setTitle(text("Direct installation permission", "Permissão para instalação direta"))
                        .setMessage(
                            text("To extract the PKG directly into the selected folder, ", "Para extrair o PKG diretamente na pasta escolhida, ") +
                                text("the extractor needs direct access to ", "o extrator precisa acessar os arquivos ") +
                                text("local files. Allow access to ", "locais pelo caminho de armazenamento. Autorize o acesso a ") +
                                text("all files to continue.", "todos os arquivos para continuar."),
                        )
                        .setPositiveButton(text("Allow", "Permitir")) { _, _ ->
                            try {
                                activity.startActivityForResult(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.parse("package:${activity.packageName}"),
                                    ),
                                    REQUEST_ALL_FILES_ACCESS,
                                )
                            } catch (e: Exception) {
                                clearSelection()
                                toast(text("Could not request file access: ${e.message}", "Não foi possível solicitar acesso aos arquivos: ${e.message}"))
                            }
                        }
                        .setNegativeButton(text("Cancel", "Cancelar")) { _, _ -> clearSelection() }
                        .setOnCancelListener { clearSelection() }
                        .show()
                } else {
                    startSelectedInstall()
                }
                return true
            }
            // The settings result code is not used; the permission is queried again instead.
            REQUEST_ALL_FILES_ACCESS -> {
                if (needsAllFilesAccess()) {
                    clearSelection()
                    toast(text("Storage permission denied: installation cancelled", "Permissão de armazenamento negada: instalação cancelada"))
                    return true
                }
                startSelectedInstall()
                return true
            }
            else -> return false
        }
    }

    /**
     * True only for the update directory code. onPickerResult compares it with Selection.update to
     * reject a tree result whose mode does not match the selection.
     */
    private fun update(request: Int) = request == REQUEST_UPDATE_DIRECTORY
    /**
     * For example, a target of 30 without the grant gives true, while a target of 29 always gives
     * false because pick() handled the legacy permissions.
     */
    private fun needsAllFilesAccess() = activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
    private fun clearSelection() {
        selected = null
        selectedDestination = null
    }

    /**
     * Returns silently when there is no selection, no destination, or an install is already
     * running. The values are captured and the selection cleared before the worker starts.
     */
    private fun startSelectedInstall() {
        val currentSelection = selected ?: return
        val destination = selectedDestination ?: return
        if (!installing.compareAndSet(false, true)) return
        clearSelection()
        onState(true, text("Extracting PKG directly into the selected folder…", "Extraindo PKG diretamente na pasta selecionada…"))
        // The dialog cannot be cancelled, so it stays up until the worker posts the final result.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(text(if (currentSelection.update) "Installing update PKG" else "Installing game PKG", if (currentSelection.update) "Instalando atualização PKG" else "Instalando jogo PKG"))
            .setMessage(
                text(
                    "Extraction uses the selected folder.",
                    "A extração usa a pasta escolhida.",
                ),
            )
            .setCancelable(false)
            .create()
        dialog.show()
        worker.execute {
            // runCatching turns any failure from runtime setup, validation or extraction into a
            // Result. On success the value is install()'s message.
            val result = runCatching {
                // Ensures the runtime first, on the worker thread. The callback's argument is
                // ignored and replaced by a fixed message, and UI work is posted with
                // runOnUiThread.
                RuntimeInstaller.ensure(activity, activity.filesDir) { _ ->
                    activity.runOnUiThread {
                        val message = text("Preparing game runtime…", "Preparando runtime do jogo…")
                        dialog.setMessage(message)
                        onState(true, message)
                    }
                }
                activity.runOnUiThread {
                    val message = text("Extracting PKG directly into the selected folder…", "Extraindo PKG diretamente na pasta selecionada…")
                    dialog.setMessage(message)
                    onState(true, message)
                }
                install(currentSelection.pkg, destination, currentSelection.update)
            }
            // The installing flag is reset before onState(false, …) is called, so a listener
            // reacting to it can start a new pick.
            activity.runOnUiThread {
                installing.set(false)
                dialog.dismiss()
                // When an exception has no message, its class name is shown instead, for example
                // "PKG not installed: NullPointerException".
                val message = result.getOrElse {
                    text(
                        "PKG not installed: ${it.message ?: it.javaClass.simpleName}",
                        "PKG não instalado: ${it.message ?: it.javaClass.simpleName}",
                    )
                }
                onState(false, message)
                AlertDialog.Builder(activity)
                    .setTitle(text(if (result.isSuccess) "PKG installed" else "PKG installation incomplete", if (result.isSuccess) "PKG instalado" else "Instalação PKG não concluída"))
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    /**
     * Runs on the worker thread and either returns a user message or throws. The steps run in this
     * order: runtime tools check, URI resolution, folder rules, signature, title id from "info",
     * title checks, extraction, verification, and saving the preference.
     */
    private fun install(sourceUri: Uri, targetUri: Uri, isUpdate: Boolean): String {
        val extractor = File(activity.filesDir, "${SotcPaths.baseName(activity)}/arm64/bin/orbis-pkg-util")
        // If either launcher script exists, /system/bin/linker64 becomes the loader; otherwise the
        // rootfs loader is used. execute() repeats the same script test and in that case runs the
        // extractor directly, so the loader only has to exist.
        val loader = if (File(activity.filesDir, "${SotcPaths.baseName(activity)}/run-bionic.sh").isFile || File(activity.filesDir, "sotcport/run-sotc-bionic.sh").isFile) File("/system/bin/linker64")
            else File(activity.filesDir, "rootfs/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1")
        if (!extractor.isFile || !extractor.canExecute() || !loader.isFile) {
            throw IOException(text("The runtime does not contain the ARM64 PKG extractor", "O runtime não contém o extrator PKG ARM64"))
        }

        val source = localDocumentFile(sourceUri, directory = false)
            ?: throw IOException(
                text(
                    "The PKG must be on accessible local storage. ",
                    "O PKG precisa estar num armazenamento local acessível. ",
                ) + text(
                    "Remote or cloud files cannot be extracted directly without copying them.",
                    "Não é possível extrair diretamente um arquivo remoto/cloud sem duplicá-lo.",
                ),
            )
        val selectedDestination = localDocumentFile(targetUri, directory = true)
            ?: throw IOException(text("The destination is not an accessible local folder", "Pasta de destino não é um diretório local acessível"))
        // Numbered-subfolder mode applies only to base installs when SotcPaths.isSotc is true.
        val sequentialSotc = !isUpdate && SotcPaths.isSotc(activity)
        // A fresh, numbered subfolder is used for each Shadow of the Colossus base install.
        val destination = if (sequentialSotc) {
            // Tries the unnumbered name first, then " (2)", " (3)" and so on, and takes the first
            // that does not exist. For example, if the first two exist, " (3)" is used.
            generateSequence(1) { it + 1 }
                .map { index -> File(selectedDestination, if (index == 1) "Shadow of the Colossus" else "Shadow of the Colossus ($index)") }
                .first { !it.exists() }
        } else {
            selectedDestination
        }
        if (!source.isFile || !source.canRead()) {
            throw IOException(text("Original PKG unavailable: ${source.path}", "PKG original indisponível: ${source.path}"))
        }
        if (!selectedDestination.isDirectory || !selectedDestination.canWrite()) {
            throw IOException(text("No write access to the selected folder: ${selectedDestination.path}", "Sem permissão de escrita na pasta escolhida: ${selectedDestination.path}"))
        }
        // A base install is refused when the PKG is the destination itself or sits directly inside
        // it. In numbered mode the destination is a new subfolder, so a PKG inside the selected
        // folder passes.
        if (!isUpdate && (source.canonicalFile == destination.canonicalFile || source.canonicalFile.parentFile == destination.canonicalFile)) {
            throw IOException(text("Choose another folder: the PKG cannot be inside the destination", "Escolha outra pasta: o PKG não pode ficar dentro do destino"))
        }
        // Numbered mode skips the listing because its folder does not exist yet.
        val children = if (sequentialSotc) emptyArray() else destination.listFiles() ?: throw IOException(text("Could not list the selected folder", "Não foi possível listar a pasta escolhida"))
        val currentGame = preferences.getString("game_dir", null)?.let(::File)
        // For updates the destination came from game_dir, so this requires it to still match the
        // stored game folder.
        val updateSameGame = isUpdate && currentGame?.canonicalFile == destination.canonicalFile
        if (isUpdate && !updateSameGame) {
            throw IOException(text("The update destination must be the selected game folder", "O destino da atualização deve ser a pasta do jogo selecionado"))
        }
        // A base install needs an empty folder. Updates extract over the existing game with
        // --force.
        if (children.isNotEmpty() && !isUpdate) {
            throw IOException(text("Choose an empty folder for the base game", "Escolha uma pasta vazia para o jogo base"))
        }
        // isNested walks up from the destination, so the current game folder and every folder
        // below it are refused for base installs.
        if (!isUpdate && currentGame != null && (currentGame.canonicalFile == destination.canonicalFile || destination.canonicalFile.isNested(currentGame.canonicalFile))) {
            throw IOException(text("Do not extract an update inside the base game folder", "Não extraia uma atualização dentro da pasta do jogo base"))
        }
        val currentUpdate = preferences.getString("update_dir", null)?.let(::File)
        if (!isUpdate && currentUpdate != null && currentUpdate.canonicalFile == destination.canonicalFile) {
            throw IOException(text("The selected folder is registered as an update", "A pasta escolhida está registrada como atualização"))
        }
        // Reads only the first four bytes and compares them with the fixed PKG signature. A file
        // shorter than four bytes fails.
        source.inputStream().use { input ->
            val bytes = ByteArray(4)
            if (input.read(bytes) != 4 || !bytes.contentEquals(byteArrayOf(0x7F, 'C'.code.toByte(), 'N'.code.toByte(), 'T'.code.toByte()))) {
                throw IOException(text("The file does not have a PS4 PKG signature", "Arquivo não possui assinatura PKG PS4"))
            }
        }

        // Runs the extractor's "info" command and searches the output for a "Title ID:" line. The
        // match is multiline and case-insensitive, so "  Title ID: cusa12345" yields "CUSA12345"
        // after uppercase.
        val info = execute(loader, extractor, listOf("info", source.canonicalPath), selectedDestination)
        val packageTitleId = Regex("""(?im)^\s*Title ID:\s*(CUSA[0-9]{5})\s*$""")
            .find(info)?.groupValues?.get(1)?.uppercase()
            ?: throw IOException(text("TITLE_ID missing from the PKG header", "TITLE_ID ausente no cabeçalho PKG"))
        if (!TITLE_PATTERN.matches(packageTitleId)) {
            throw IOException(text("Invalid TITLE_ID", "TITLE_ID inválido"))
        }
        // In numbered mode, only the three listed title ids are accepted.
        if (sequentialSotc && packageTitleId !in setOf("CUSA08809", "CUSA08034", "CUSA08804")) {
            throw IOException(text("This is not a supported Shadow of the Colossus PKG", "O PKG não é de uma edição compatível de Shadow of the Colossus"))
        }
        // A base install is refused when the current game folder already holds the same title,
        // judged by its param.sfo title id.
        if (!isUpdate &&
            currentGame != null &&
            File(currentGame, "eboot.bin").isFile &&
            ParamSfoTitle.readTitleId(File(currentGame, "sce_sys/param.sfo")) == packageTitleId
        ) {
            throw IOException(
                text(
                    "Game $packageTitleId is already installed in ${currentGame.path}; ",
                    "O jogo $packageTitleId já está instalado em ${currentGame.path}; ",
                ) + text(
                    "select that game folder.",
                    "selecione essa pasta do jogo.",
                ),
            )
        }
        // An update must carry the same title id as the installed base game's param.sfo.
        if (isUpdate) {
            if (currentGame == null || !File(currentGame, "eboot.bin").isFile) {
                throw IOException(text("Select or install the base game before the update", "Selecione ou instale o jogo base antes do update"))
            }
            val baseTitle = ParamSfoTitle.readTitleId(File(currentGame, "sce_sys/param.sfo"))
                ?: throw IOException(text("Base game TITLE_ID unavailable", "TITLE_ID do jogo base indisponível"))
            if (baseTitle != packageTitleId) {
                throw IOException(text("Update $packageTitleId does not match game $baseTitle", "Atualização $packageTitleId não corresponde ao jogo $baseTitle"))
            }
        }

        // Records whether this call created the numbered folder, so cleanup deletes only a folder
        // it made itself.
        var createdSequentialFolder = false
        try {
            if (sequentialSotc) {
                if (!destination.mkdir()) {
                    throw IOException(text("Could not create a new Shadow of the Colossus folder", "Não foi possível criar uma nova pasta Shadow of the Colossus"))
                }
                createdSequentialFolder = true
            }
            // --force is passed only for updates into the current game folder.
            val arguments = mutableListOf("extract", source.canonicalPath, "--output", destination.canonicalPath, "--quiet").apply {
                if (updateSameGame) add("--force")
            }
            execute(loader, extractor, arguments, destination)
            // Extraction counts as complete only when param.sfo parses to the same title id and
            // eboot.bin exists.
            val extractedTitleId = ParamSfoTitle.readTitleId(File(destination, "sce_sys/param.sfo"))
                ?: throw IOException(text("Incomplete extraction: invalid sce_sys/param.sfo", "Extração incompleta: sce_sys/param.sfo inválido"))
            if (extractedTitleId != packageTitleId || !File(destination, "eboot.bin").isFile) {
                throw IOException(text("Extracted content does not match the PKG or is incomplete", "Conteúdo extraído não corresponde ao PKG ou está incompleto"))
            }
        } catch (e: Exception) {
            // On failure, a numbered folder is deleted whole. For other base installs the selected
            // folder is emptied; it was verified empty before the try, so only extracted content
            // is removed. Update folders are left as they are.
            if (sequentialSotc && createdSequentialFolder) {
                destination.deleteRecursively()
            } else if (!sequentialSotc && !updateSameGame) {
                destination.listFiles()?.forEach { it.deleteRecursively() }
            }
            throw e
        }

        // commit() writes synchronously, and its result is checked. game_dir now points to the
        // destination, and updates also remove update_dir.
        val persisted = preferences.edit()
            .putString("game_dir", destination.canonicalPath)
            .also { if (isUpdate) it.remove("update_dir") }
            .commit()
        if (!persisted) {
            throw IOException(text("Content extracted, but the folder could not be selected", "Conteúdo extraído, mas não foi possível selecionar a pasta"))
        }
        return if (isUpdate) {
            text("Update $packageTitleId installed directly into ${destination.path}.", "Update $packageTitleId instalado diretamente em ${destination.path}.")
        } else {
            text("Game $packageTitleId installed directly into ${destination.path}.", "Jogo $packageTitleId instalado diretamente em ${destination.path}.")
        }
    }

    /**
     * Inclusive check: a file counts as nested in itself. File equality compares paths, so callers
     * pass canonical files; for example, /storage/emulated/0/Games is nested in
     * /storage/emulated/0.
     */
    private fun File.isNested(ancestor: File): Boolean {
        var current: File? = this
        while (current != null) {
            if (current == ancestor) return true
            current = current.parentFile
        }
        return false
    }

    // Resolves a document URI to a file on local storage; anything else yields null.
    private fun localDocumentFile(uri: Uri, directory: Boolean): File? {
        // Accepts only paths under the external storage directory or under /storage.
        fun storageChecked(canonical: File): File? {
            val external = Environment.getExternalStorageDirectory().canonicalFile
            val volumesRoot = File("/storage").canonicalFile
            return canonical.takeIf { it.isNested(external) || it.isNested(volumesRoot) }
        }
        try {
            // File URIs are accepted only for directories and only when they equal game_dir, which
            // is the update path set by onPickerResult.
            if (directory && uri.scheme == "file") {
                val game = preferences.getString("game_dir", null)?.let(::File)?.canonicalFile
                return uri.path?.let(::File)?.canonicalFile?.takeIf { it == game }
            }
            // This provider's ids have the form "volume:relative/path". For example,
            // "primary:Games/Pkg" maps to Games/Pkg under the external storage directory.
            if (uri.authority == "com.android.externalstorage.documents") {
                val documentId = if (directory) DocumentsContract.getTreeDocumentId(uri) else DocumentsContract.getDocumentId(uri)
                val separator = documentId.indexOf(':')
                // A missing colon, or a colon at index 0 meaning an empty volume, yields null.
                if (separator <= 0) return null
                val volume = documentId.substring(0, separator)
                val relativePath = documentId.substring(separator + 1)
                val root = when {
                    volume.equals("primary", ignoreCase = true) -> Environment.getExternalStorageDirectory()
                    // Other volumes are looked up under /storage by their volume id.
                    volume.matches(Regex("[A-Za-z0-9_-]{4,24}")) -> File("/storage", volume)
                    else -> return null
                }
                // Canonicalizing before the nesting check rejects relative paths that climb out of
                // the volume root with "..".
                return File(root, relativePath).canonicalFile
                    .takeIf { it.isNested(root.canonicalFile) }
                    ?.let(::storageChecked)
            }
            // Other providers are accepted only for single files, never for destination folders.
            if (directory) return null
            // A "raw:" id carries the path directly. Otherwise the MediaStore DATA column is
            // queried, and a null or blank result yields null.
            val rawDocument = runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull()
            val path = if (rawDocument?.startsWith("raw:") == true) {
                rawDocument.removePrefix("raw:")
            } else {
                activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
            }
            return path?.takeIf { it.isNotBlank() }?.let { File(it).canonicalFile }?.let(::storageChecked)
        } catch (_: Exception) {
            // Any exception becomes null, which install() reports as an inaccessible location.
            return null
        }
    }

    /**
     * Prefixes the loader only when neither launcher script exists. Library lookup uses the arm64
     * lib folder first, then the rootfs folders, and stderr is merged into stdout.
     */
    private fun execute(loader: File, executable: File, args: List<String>, workingDirectory: File): String {
        val command = if (File(activity.filesDir, "${SotcPaths.baseName(activity)}/run-bionic.sh").isFile || File(activity.filesDir, "sotcport/run-sotc-bionic.sh").isFile) {
            listOf(executable.absolutePath)
        } else {
            listOf(loader.absolutePath, executable.absolutePath)
        }
        val builder = ProcessBuilder(command + args).directory(workingDirectory).redirectErrorStream(true)
        activity.filesDir.let { root ->
            builder.environment()["LD_LIBRARY_PATH"] = listOf(
                File(root, "${SotcPaths.baseName(activity)}/arm64/lib").path,
                File(root, "rootfs/usr/lib/aarch64-linux-gnu").path,
                File(root, "rootfs/usr/lib").path,
            ).joinToString(":")
        }
        val process = builder.start()
        val output = StringBuilder()
        // The whole output is read before waitFor so the child cannot block on a full pipe. Lines
        // are kept only while the buffer is under 24,000 characters; the rest are read and
        // dropped.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line -> if (output.length < 24_000) output.appendLine(line) }
        }
        val exit = process.waitFor()
        // A non-zero exit throws with at most the last 1600 characters of the captured output.
        if (exit != 0) throw IOException(text("Extraction failed ($exit): ", "Extração falhou ($exit): ") + output.takeLast(1600))
        return output.toString()
    }

    /**
     * Pairs the picked PKG URI with whether it is an update.
     */
    private data class Selection(val pkg: Uri, val update: Boolean)
}
