/*
 * Streams raw 48 kHz, 16-bit stereo PCM from a named pipe into an Android AudioTrack on a
 * background daemon thread. start() launches a worker running run(), which creates the FIFO if
 * needed, builds a low-latency streaming track, creates a ".ready" marker file, sets state to 1,
 * and then copies whole frames from the pipe into the track. On any error the worker tears
 * everything down and retries after a 250 ms pause. awaitReady() polls the shared state from
 * another thread, pause() and resume() toggle playback on the shared track without ending the
 * worker, and stop() clears the running flag, removes the marker and closes the open pipe.
 */
package ro.cymerel.fexdroid;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class AudioBridge {
    private static final String TAG = "God of War III";
    private static final int RATE = 48_000;
    /**
     * Bytes per frame: two channels of 16-bit samples.
     */
    private static final int FRAME = 4;
    /**
     * Linux fcntl command for setting a pipe's capacity, used below to request 8192 bytes.
     */
    private static final int F_SETPIPE_SZ = 1031;
    private static final long REINIT_BACKOFF_MS = 250;

    private final File fifo;
    private final File ready;
    private volatile boolean running;
    private volatile boolean wantPlay = true;
    private volatile int state; // 0 starting, 1 ready, -1 stopped
    private volatile AudioTrack track;
    private volatile RandomAccessFile pipeHandle;
    /** The current worker; one that start() has replaced stops at its next check. */
    private volatile Thread worker;

    AudioBridge(File fifo) {
        this.fifo = fifo;
        // The marker sits beside the FIFO, so a FIFO at audio gets a marker at audio.ready.
        this.ready = new File(fifo.getPath() + ".ready");
    }

    void start() {
        if (running) return;
        // The stale marker is removed and state reset before the thread starts, so awaitReady
        // waits for this run's marker rather than an old one.
        ready.delete();
        state = 0;
        running = true;
        wantPlay = true;
        Thread worker = new Thread(this::run, TAG + "-audio");
        // Highest Java priority for the PCM thread.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.setDaemon(true);
        // The worker must be recorded before it starts, because current() compares against this
        // field and an unrecorded thread would exit at once.
        this.worker = worker;
        worker.start();
    }

    void stop() {
        // With running false, current() is false in the worker, so its loops end at their next
        // check.
        running = false;
        wantPlay = false;
        state = -1;
        ready.delete();
        AudioTrack current = track;
        if (current != null) {
            try { current.pause(); } catch (Exception ignored) {}
        }
        RandomAccessFile handle = pipeHandle;
        if (handle != null) {
            try { handle.close(); } catch (IOException ignored) {}
        }
    }

    /** Pauses playback; the bridge thread keeps running. */
    void pause() {
        wantPlay = false;
        AudioTrack current = track;
        if (current != null) {
            try { current.pause(); } catch (Exception ignored) {}
        }
    }

    void resume() {
        wantPlay = true;
        AudioTrack current = track;
        if (current != null) {
            try { current.play(); } catch (Exception ignored) {}
        }
    }

    /**
     * Polls every 10 ms while state is 0, so a 500 ms timeout means about 50 checks. Returns true
     * only if the worker reached state 1, is still running and the marker exists. An interrupt
     * restores the flag and returns false.
     */
    boolean awaitReady(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (state == 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return state == 1 && running && ready.isFile();
    }

    private void run() {
        Log.i(TAG, "audio bridge started");
        while (current()) {
            RandomAccessFile pipe = null;
            AudioTrack activeTrack = null;
            try {
                File parent = fifo.getParentFile();
                if (parent != null) parent.mkdirs();
                // A regular file at the FIFO path is deleted and replaced by a FIFO readable and
                // writable only by its owner.
                if (fifo.exists() && !isFifo(fifo)) fifo.delete();
                if (!fifo.exists()) Os.mkfifo(fifo.getPath(), 0600);

                // Opening in read-write mode returns without waiting for a writer, and because
                // this handle also counts as a writer, reads do not hit EOF when the other side
                // closes.
                pipe = new RandomAccessFile(fifo, "rw");
                try (FileInputStream input = new FileInputStream(pipe.getFD())) {
                pipeHandle = pipe;
                // If the capacity change fails, the default pipe size is kept.
                try { Os.fcntlInt(pipe.getFD(), F_SETPIPE_SZ, 8192); } catch (Exception ignored) {}

                int minBytes = AudioTrack.getMinBufferSize(RATE,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack built = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minBytes, RATE * FRAME / 20))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
                if (built.getState() != AudioTrack.STATE_INITIALIZED) {
                    throw new IOException("AudioTrack is not initialized");
                }
                activeTrack = built;
                track = activeTrack;
                // When paused at creation, the track stays stopped until resume() calls play().
                if (wantPlay) activeTrack.play();
                if (wantPlay && activeTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    throw new IOException("AudioTrack did not start");
                }
                if (ready.exists() && !ready.delete()) {
                    throw new IOException("cannot clear stale ready marker");
                }
                // The marker is created only after the track is set up, since awaitReady treats it
                // as proof of a working bridge.
                if (!ready.createNewFile()) {
                    throw new IOException("audio ready marker could not be created");
                }
                state = 1;
                Log.i(TAG, "audio: ready (48 kHz, s16 stereo)");

                byte[] buffer = new byte[4096];
                int carried = 0;
                int idleStalls = 0;
                while (current()) {
                    // New bytes land after any partial frame kept from the previous read.
                    int read = input.read(buffer, carried, buffer.length - carried);
                    if (read < 0) throw new IOException("FIFO read EOF");
                    if (read == 0) {
                        Thread.sleep(5);
                        continue;
                    }

                    // Only whole frames are written; a partial frame is carried over.
                    int total = carried + read;
                    // For example, 2 carried bytes plus 4095 read gives 4097, so 4096 are written
                    // and 1 byte is moved to the front.
                    int complete = total / FRAME * FRAME;
                    int offset = 0;
                    while (offset < complete && current()) {
                        // Zero is returned while the track is paused, and the loop waits instead
                        // of dropping data.
                        int written = activeTrack.write(buffer, offset,
                                complete - offset, AudioTrack.WRITE_BLOCKING);
                        if (written == 0) {
                            if (wantPlay
                                    && activeTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                // Restart playback if it should be running but is not.
                                try { activeTrack.play(); } catch (Exception ignored) {}
                            }
                            // Zero means the track is paused or stalled; back off briefly.
                            idleStalls++;
                            // Logs only the 1st, 201st, 401st and later stalls in a row, to limit
                            // log volume.
                            if (idleStalls % 200 == 1) {
                                Log.d(TAG, "audio: write returned 0 (paused/stalled)");
                            }
                            Thread.sleep(5);
                            continue;
                        }
                        if (written < 0) {
                            throw new IOException("AudioTrack.write failed: " + written);
                        }
                        idleStalls = 0;
                        offset += written;
                        if (activeTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            throw new IOException("AudioTrack became uninitialized");
                        }
                    }

                    carried = total - complete;
                    if (carried > 0) System.arraycopy(buffer, complete, buffer, 0, carried);
                }
                }
            } catch (Exception error) {
                // Errors caused by stop() or by a newer worker are not logged.
                if (current()) {
                    Log.w(TAG, "audio bridge reinitializing: "
                            + error.getClass().getSimpleName() + ": " + error.getMessage());
                }
            } finally {
                if (activeTrack != null) {
                    try { activeTrack.stop(); } catch (Exception ignored) {}
                    try { activeTrack.release(); } catch (Exception ignored) {}
                }
                // The shared field is cleared only if it still holds this iteration's track, so a
                // newer worker's track is left alone.
                if (track == null || track == activeTrack) track = null;
                if (pipe != null) {
                    try { pipe.close(); } catch (IOException ignored) {}
                }
                if (pipeHandle == pipe) pipeHandle = null;
                // A replaced worker is no longer current, so it leaves a newer worker's marker in
                // place.
                if (current()) ready.delete();
            }
            if (!current()) break;
            try {
                // The pause before rebuilding keeps a failing setup from retrying in a tight loop.
                Thread.sleep(REINIT_BACKOFF_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        Log.i(TAG, "audio bridge stopped");
    }

    private boolean current() {
        // Only the most recently started worker counts as current, so a worker left over from an
        // earlier start() winds down.
        return running && worker == Thread.currentThread();
    }

    private static boolean isFifo(File path) {
        try {
            return OsConstants.S_ISFIFO(Os.stat(path.getPath()).st_mode);
        } catch (Exception ignored) {
            // Stat failures count as not a FIFO, so an existing path is deleted and recreated.
            return false;
        }
    }
}
