/*
 * The game screen that Play starts. A full-screen SurfaceView feeds the native presenter and a
 * status line sits over it. A worker thread installs the runtime, builds the launch environment
 * (folders, game language, GPU driver, audio FIFO), waits for the audio bridge and runs the
 * runtime's launch script, appending its output to <base>/logs/game.log. The activity finishes
 * when the game process ends; a failure is shown in a dialog that returns to the launcher. Back
 * opens the game menu.
 */
package ro.cymerel.fexdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelix.android.MainActivity;
import com.welvelix.android.R;
import com.welvelix.android.data.GameSfo;
import com.welvelix.android.data.Gow3Ini;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GameActivity extends Activity {
    private static final String LOADER = "rootfs/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1";

    private boolean sotc;
    private File base;
    private File ini;
    private TextView status;
    private AudioBridge bridge;
    /**
     * Raised under the lock by every restart and by onDestroy; a worker whose number is no longer
     * current starts nothing and reports nothing.
     */
    private volatile int generation;
    private Process process;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sotc = SotcPaths.isSotc(this);
        base = new File(getFilesDir(), SotcPaths.baseName(this));
        ini = new File(base, sotc ? "sotc.ini" : "gow3.ini");
        bridge = new AudioBridge(new File(base, "tmp/audio.fifo"));

        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        root.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        boolean fullscreen = "1".equals(Gow3Ini.INSTANCE.read(ini).get("android_fullscreen"));
        String present = Gow3Present.start(surface.getHolder(),
                sotc ? "Shadow of the Colossus" : "God of War III", fullscreen);
        if (!present.startsWith("bridge running")) {
            fail(UiText.get(this, "The game display could not start."));
            return;
        }
        launch(null, sotc ? "Starting Shadow of the Colossus\u2026" : "Starting God of War III\u2026");
    }

    /** Starts a launch on a worker thread; a previous game process is awaited first. */
    private void launch(Process previous, String text) {
        status.setText(UiText.get(this, text));
        status.setVisibility(View.VISIBLE);
        int run = generation;
        new Thread(() -> {
            try {
                if (previous != null) previous.waitFor();
                run(run);
            } catch (Exception error) {
                String message = error.getMessage() != null ? error.getMessage() : error.toString();
                report(run, () -> fail(UiText.get(this, message)));
            }
        }, "game").start();
    }

    private void run(int run) throws Exception {
        File files = getFilesDir();
        RuntimeInstaller.ensure(this, files,
                message -> report(run, () -> status.setText(UiText.get(this, message))));
        SharedPreferences prefs = getSharedPreferences(SotcPaths.prefsName(this), MODE_PRIVATE);
        String gameDir = prefs.getString("game_dir", null);
        String updateDir = prefs.getString("update_dir", null);
        if (gameDir == null) throw new IOException(getString(R.string.game_folder_not_selected));
        Map<String, String> settings = Gow3Ini.INSTANCE.read(ini);
        File fifo = new File(base, "tmp/audio.fifo");

        List<String> command;
        if (sotc) {
            command = Arrays.asList("/system/bin/sh", new File(base, "run-sotc-bionic.sh").getPath(), "run");
        } else if (new File(base, "run-bionic.sh").isFile()) {
            command = Arrays.asList("/system/bin/sh", new File(base, "run-bionic.sh").getPath());
        } else {
            command = Arrays.asList(new File(files, LOADER).getPath(),
                    new File(files, "rootfs/bin/sh").getPath(), new File(base, "run.sh").getPath());
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(base).redirectErrorStream(true);
        Map<String, String> environment = builder.environment();
        environment.put("FXD_FILES", files.getPath());
        environment.put("HOME", new File(files, "home/" + base.getName()).getPath());
        environment.put("TMPDIR", new File(base, "tmp").getPath());
        environment.put("GOW3_GAME_DIR", gameDir);
        environment.put("GOW3_UPDATE_DIR", updateDir != null ? updateDir : "");
        environment.put("GOW3_SYSTEM_LANGUAGE", sotc
                ? GameSfo.sotcLanguage(gameDir, updateDir, settings.getOrDefault("sotc_game_language", "system"))
                : UiText.gameLanguage(this));
        environment.put("GOW3_INI", ini.getPath());
        environment.put("GOW3_AUDIO_FIFO", fifo.getPath());
        if (GpuDriverManager.supported(this)) GpuDriverManager.configureEnvironment(this, environment);

        if (run != generation) return;
        bridge.start();
        if (!bridge.awaitReady(5000))
            throw new IOException("Android audio bridge did not become ready; see logcat for details.");
        File log = new File(base, "logs/game.log");
        log.getParentFile().mkdirs();
        Process started;
        synchronized (this) {
            if (run != generation) return;
            started = process = builder.start();
        }
        report(run, () -> status.setVisibility(View.GONE));
        // The output is drained to the end before waitFor, so the game never blocks on a full
        // pipe.
        try (InputStream output = started.getInputStream();
                OutputStream out = new FileOutputStream(log, true)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = output.read(buffer)) != -1; ) out.write(buffer, 0, count);
        }
        started.waitFor();
        report(run, this::finish);
    }

    /** Runs action on the UI thread while run is the current launch and the screen stays open. */
    private void report(int run, Runnable action) {
        runOnUiThread(() -> {
            if (run == generation && !isFinishing()) action.run();
        });
    }

    private void fail(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(UiText.get(this, "Return to launcher"), null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    /** Makes every running worker stale and hands back the game process, if one runs. */
    private synchronized Process detach() {
        generation++;
        Process current = process;
        process = null;
        return current;
    }

    @Override public void onBackPressed() {
        String[] items = {"Resume game", "Restart game", "Return to launcher", "Quit game"};
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = UiText.get(this, items[i]);
        new AlertDialog.Builder(this).setItems(labels, (dialog, which) -> {
            if (which == 1) {
                confirm(sotc ? "Restart Shadow of the Colossus?" : "Restart God of War III?", "Restart",
                        this::restart);
            } else if (which == 2) {
                finish();
            } else if (which == 3) {
                confirm(sotc ? "Exit Shadow of the Colossus app?" : "Quit God of War III?", "Quit",
                        this::finishAffinity);
            }
        }).show();
    }

    private void confirm(String title, String action, Runnable onConfirm) {
        new AlertDialog.Builder(this)
                .setTitle(UiText.get(this, title))
                .setMessage(UiText.get(this, "Any unsaved progress will be lost."))
                .setNegativeButton(UiText.get(this, "Cancel"), null)
                .setPositiveButton(UiText.get(this, action), (dialog, which) -> onConfirm.run())
                .show();
    }

    /**
     * God of War III relaunches in place. SotC goes back to MainActivity, which checks the AOT
     * build before it starts the game again.
     */
    private void restart() {
        if (sotc) {
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("sotc_apply_restart", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        Process previous = detach();
        if (previous != null) previous.destroy();
        launch(previous, "Restarting God of War III\u2026");
    }

    @Override protected void onPause() {
        super.onPause();
        bridge.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        bridge.resume();
    }

    @Override protected void onDestroy() {
        Process current = detach();
        if (current != null) current.destroy();
        bridge.stop();
        Gow3Present.stop();
        super.onDestroy();
    }
}
