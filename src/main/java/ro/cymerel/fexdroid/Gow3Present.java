/*
 * Starts a native presenter and keeps it supplied with the current Surface of one SurfaceHolder. A
 * successful start registers a holder callback that forwards the surface on creation and null on
 * destruction, replacing the callback left on any previously attached holder. Static fields hold
 * that attached holder, its callback and whether a start was ever attempted, and all of these are
 * updated under the class lock.
 */
package ro.cymerel.fexdroid;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Java side of the native bionic present bridge (gow3present.so).  It
 * starts the native presenter and keeps it fed with the Surface of the
 * attached SurfaceHolder.
 */
public final class Gow3Present {
    /**
     * Holder whose callback is currently registered; it changes only after a start that reports
     * success.
     */
    private static SurfaceHolder attached;
    private static SurfaceHolder.Callback callback;
    /**
     * Becomes true once nativeStart has been called, whatever it returned, so the guarded methods
     * below reach native code after any start attempt.
     */
    private static boolean used;

    static { System.loadLibrary("gow3present"); }

    /** @return "bridge running: bionic present on <app name>" on success, the native status string otherwise */
    public static synchronized String start(SurfaceHolder h, String appName) {
        return start(h, appName, false);
    }

    /**
     * Starts (or re-attaches) the native bridge.  On success any callback
     * registered on a previously attached holder is removed and the new
     * holder's surface is passed to the native side.
     */
    public static synchronized String start(SurfaceHolder h, String appName,
                                            boolean fullscreenStretch) {
        nativeSetFullscreen(fullscreenStretch);
        String r = nativeStart(appName);
        used = true;
        // Success is recognised only by this exact status; any other string is returned unchanged,
        // and the old holder and callback stay in place.
        if (!r.equals("present running"))
            return r;
        // keep the native side in sync with the holder's surface lifecycle
        if (attached != null && callback != null)
            attached.removeCallback(callback);
        attached = h;
        callback = new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                setSurface(holder.getSurface());
            }

            @Override public void surfaceChanged(
                    SurfaceHolder holder, int format, int width, int height) {}

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                setSurface(null);
            }
        };
        h.addCallback(callback);
        // A surface that is not yet valid is sent as null; surfaceCreated supplies the real one
        // once it exists.
        setSurface(h.getSurface().isValid() ? h.getSurface() : null);
        return "bridge running: bionic present on " + appName;
    }

    private static synchronized void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    public static synchronized void setFullscreen(boolean fullscreen) {
        if (used) nativeSetFullscreen(fullscreen);
    }

    /** presented frame count */
    public static long frames() { return nativeFrames(); }

    /**
     * Returns 0 without touching native code until start has been called.
     */
    public static long framesIfLoaded() { return used ? nativeFrames() : 0; }

    public static synchronized void stop() {
        nativeShutdown();
    }

    private static native String nativeStart(String appName);
    private static native void   nativeSetSurface(Surface s);
    private static native void   nativeSetFullscreen(boolean fullscreen);
    private static native long   nativeFrames();
    private static native void   nativeShutdown();
}
