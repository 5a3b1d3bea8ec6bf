/*
 * Compiles the selected game ahead of time to ARM64 by running a bundled shell script on a single
 * background thread. The game folder comes from preferences and the graphics options from
 * sotc.ini, and both are passed to the script as environment variables. start always compiles.
 * ensureReadyThen runs the script in verify mode first, compiles only if verify fails, and then
 * calls its callback on the UI thread. Script output is appended to a log file, and progress and
 * error lines become status texts sent through onState. An atomic flag allows at most one run at a
 * time.
 */
package com.welvelix.android.data

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ro.cymerel.fexdroid.RuntimeInstaller
import ro.cymerel.fexdroid.SotcPaths

/**
 * onState is always invoked on the UI thread, and the last call of a run that got past the guard
 * has running set to false.
 */
internal class SotcAotBuildManager(
    private val activity: Activity,
    private val onState: (running: Boolean, status: String) -> Unit,
) {
    /**
     * Set by compareAndSet when a run starts and cleared in the finally block, so a call made
     * during an active build returns without doing anything.
     */
    private val busy = AtomicBoolean(false)
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the script process while it runs; it is cleared after waitFor and again in finally,
     * and volatile makes the latest value visible to other threads.
     */
    @Volatile private var current: Process? = null

    val isBusy: Boolean get() = busy.get()

    fun start() = run(force = true)

    /**
     * Unlike start, this tries verify first and passes onReady so it fires only after a verify or
     * compile succeeds.
     */
    fun ensureReadyThen(onReady: () -> Unit) = run(force = false, onReady = onReady)

    private fun run(force: Boolean, onReady: (() -> Unit)? = null) {
        // Returns silently, reporting no status, when the package name differs from the one given
        // here or when another run holds busy.
        if (activity.packageName != "com.sotc.android.daedalus" || !busy.compareAndSet(false, true)) return
        // Read by the finally block to decide whether onReady fires; it becomes true only after a
        // zero exit code.
        var launchAfterSuccess = false
        fun status(text: String, running: Boolean = true) {
            activity.runOnUiThread { onState(running, text) }
        }
        status("Verificando código nativo ARM64 para o jogo e patches selecionados…")
        worker.execute {
            var finalStatus = "AOT ARM64 pronto"
            try {
                val filesDir = activity.filesDir
                val baseDir = File(filesDir, "sotcport")
                // A missing game_dir throws IllegalStateException, and its message ends up in the
                // failure status.
                val prefs = activity.getSharedPreferences(SotcPaths.prefsName(activity), Context.MODE_PRIVATE)
                val gameDirValue = prefs.getString("game_dir", null)
                    ?: error("Selecione a pasta do jogo primeiro")
                val gameDir = File(gameDirValue)
                require(File(gameDir, "eboot.bin").isFile) { "eboot.bin não encontrado na pasta selecionada" }

                RuntimeInstaller.ensure(activity, filesDir) { status(it) }
                val build = File(baseDir, "run-sotc-bionic.sh")
                val compilerBinary = File(activity.applicationInfo.nativeLibraryDir, "libbbrecomp.so")
                require(build.isFile && compilerBinary.isFile) {
                    "Este APK não inclui o compilador ARM64"
                }

                val ini = Gow3Ini.read(File(baseDir, "sotc.ini"))
                // Missing keys fall back to a default, so an absent sotc_bachata_bloom counts as
                // "1" and bloom is added.
                fun opt(name: String, fallback: String = "0") = ini[name] ?: fallback
                val modes = buildList<String> {
                    if (opt("sotc_af16") == "1") add("af16")
                }
                // This is true only when sotc_blur_suppression is "0". With the default "1" it is
                // false, so cvars gain r_motionBlurEnable=0 and the perf list gains blur.
                val blurSuppressed = opt("sotc_blur_suppression", "1") == "0"
                val cvars = buildString {
                    append("doIndexBufferCulling=0 doSunShadowIndexBufferCulling=0")
                    if (!blurSuppressed) append(" r_motionBlurEnable=0")
                }
                // With no keys in the ini, this yields "bloom,blur".
                val bachataPerf = buildList {
                    if (opt("sotc_bachata_bloom", "1") != "0") add("bloom")
                    if (!blurSuppressed) add("blur")
                    if (opt("sotc_bachata_ssr") == "1") add("ssr")
                    if (opt("sotc_bachata_fog") == "1") add("fog")
                    if (opt("sotc_bachata_shadows") == "1") add("shadows")
                }.joinToString(",")
                // This map becomes the child's entire environment. SOTC_RENDER maps 540p and 360p
                // to their sizes, and any other value, including the 720p default, maps to
                // 1280x720.
                val env = hashMapOf(
                    "FXD_FILES" to filesDir.absolutePath,
                    "PATH" to "/system/bin",
                    "HOME" to File(filesDir, "home/sotcport").absolutePath,
                    "TMPDIR" to File(baseDir, "tmp").absolutePath,
                    "LD_LIBRARY_PATH" to
                        "${File(baseDir, "arm64/lib").absolutePath}:${File(baseDir, "arm64/python/lib").absolutePath}",
                    "SOTC_AOT_COMPILER_BINARY" to compilerBinary.absolutePath,
                    "SOTC_GAME_DIR" to gameDir.absolutePath,
                    "SOTC_RENDER" to when (opt("sotc_resolution", "720p")) {
                        "540p" -> "960x540"
                        "360p" -> "640x360"
                        else -> "1280x720"
                    },
                    "SOTC_MODES" to modes.joinToString(","),
                    "SOTC_SUN_CASCADES" to "5",
                    "SOTC_CVARS" to cvars,
                    "SOTC_BACHATA_PERF" to bachataPerf,
                )
                val log = File(baseDir, "logs/aot-on-device-build.log")
                log.parentFile?.mkdirs()
                // Keeps the last 200 characters of the latest error-marked line, which are shown
                // if compile exits nonzero.
                var lastError = "AOT"

                // Runs the build script in the given mode, appending its output to the log and returns the exit code.
                fun execute(mode: String): Int {
                    val pb = ProcessBuilder("/system/bin/sh", build.absolutePath, mode)
                        .directory(baseDir)
                        .redirectErrorStream(true)
                    // Clearing first keeps the app's inherited environment out of the script.
                    pb.environment().apply { clear(); putAll(env) }
                    val process = pb.start()
                    current = process
                    log.appendText("\n--- SotC AOT $mode, ${System.currentTimeMillis()} ---\n")
                    // stderr is merged into stdout. Each line is written to the log before it is
                    // matched, and reading ends when the script closes its output, before waitFor.
                    FileOutputStream(log, true).bufferedWriter().use { writer ->
                        process.inputStream.bufferedReader().useLines { lines ->
                            var progressText = ""
                            var lastProgressAt = 0L
                            lines.forEach { line ->
                                writer.appendLine(line)
                                when {
                                    line.startsWith("BBR-PROGRESS ") -> {
                                        // The expected form is marker, label, done, total. For
                                        // example, "BBR-PROGRESS link 30 120" becomes "AOT ARM64 —
                                        // link 25%", and missing or non-numeric counts give 0%.
                                        val parts = line.split(' ')
                                        val done = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
                                        val total = parts.getOrNull(3)?.toDoubleOrNull() ?: 0.0
                                        val percent = if (total > 0.0) {
                                            (done / total * 100.0).toInt().coerceIn(0, 100)
                                        } else 0
                                        val nextText = "AOT ARM64 — ${parts.getOrNull(1)} $percent%"
                                        val now = SystemClock.elapsedRealtime()
                                        // Only report changed progress, at most once every 700 ms.
                                        if (nextText != progressText && now - lastProgressAt > 700) {
                                            progressText = nextText
                                            lastProgressAt = now
                                            status(nextText)
                                        }
                                    }
                                    line.startsWith("SOTC_AOT_READY") -> status("Código AOT validado e ativado.")
                                    // Because the branches are checked in order, a progress line
                                    // is never recorded as an error.
                                    line.contains("BBR-ERROR") || line.contains("AOT preflight:") ->
                                        lastError = line.takeLast(200)
                                }
                            }
                        }
                    }
                    // The callers below treat an exit code of 0 as success.
                    return process.waitFor().also { current = null }
                }

                launchAfterSuccess = false
                // Only ensureReadyThen verifies. If verify fails, control falls through to
                // compile.
                if (!force) {
                    status("Verificando AOT (sem executar o jogo)…")
                    if (execute("verify") == 0) {
                        finalStatus = "AOT validado; iniciando jogo."
                        launchAfterSuccess = true
                    } else {
                        status("Compilação ARM64 obrigatória: primeiro acesso ou patches alterados…")
                    }
                }
                if (!launchAfterSuccess) {
                    status("Compilando o jogo para ARM64 (tradução ARM64 nativa)…")
                    val exitCode = execute("compile")
                    // The IllegalStateException thrown here is caught below and turned into the
                    // failure status.
                    check(exitCode == 0) { "Compilador saiu com erro $exitCode. $lastError" }
                    finalStatus = "AOT ARM64 compilado e validado."
                    launchAfterSuccess = true
                }
            } catch (e: Exception) {
                launchAfterSuccess = false
                finalStatus = "Falha no AOT: ${e.message}. Consulte logs/aot-on-device-build.log"
            } finally {
                // Runs on every outcome; busy is cleared before the final status is posted, so a
                // new run is accepted once running=false arrives.
                current = null
                busy.set(false)
                status(finalStatus, false)
                if (launchAfterSuccess && onReady != null) {
                    // onReady is skipped if the activity is finishing or destroyed by the time the
                    // UI thread handles it.
                    activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) onReady() }
                }
            }
        }
    }

}
