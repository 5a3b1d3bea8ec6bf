/*
 * Installs and verifies a native runtime, unpacked into the app's files directory from two APK
 * assets: a SHA-256 text and a gzip tar payload. ensure is the entry point. It skips the work when
 * the installed marker matches the asset digest and the tree validates. Otherwise it copies and
 * hashes the payload, extracts it with the system tar into a staging directory, validates it,
 * carries over user files, fills in missing ini keys from defaults, and swaps the staged
 * directories into place, rolling back on failure. validateRuntime recognises three layouts by
 * which launcher script exists, and it checks both installed and staged trees.
 */
package ro.cymerel.fexdroid;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class RuntimeInstaller {
    /**
     * Dynamic loader path, relative to the runtime root; only the rootfs layout branch of
     * validateRuntime requires it.
     */
    private static final String LOADER = "rootfs/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1";

    /**
     * Deletes a file or directory tree bottom-up: files as they are visited, each directory after
     * its contents, so every directory is empty when deleted. A missing root is a no-op, which
     * lets callers clear staging or backup paths unconditionally. walkFileTree does not follow
     * symbolic links here, so a link is removed rather than its target.
     */
    static void deleteTree(File root) throws Exception {
        if (!root.exists()) return;
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
                // A failure listing the directory's entries arrives here; rethrowing stops the
                // walk instead of deleting a directory that may still have children.
                if (error != null) throw error;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Drains the stream to its end into memory without closing it; the caller's try-with-resources
     * owns the stream.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        return output.toByteArray();
    }

    /**
     * Lowercase hex, two digits per byte, so a 32-byte SHA-256 gives the 64 characters ensure
     * compares against. Masking with 0xff turns a signed byte such as -1 into 255, printed as
     * "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    private static File childFile(File root, String path) { return new File(root, path); }

    /**
     * Requires a regular file with execute permission for this process; a missing file and a
     * non-executable one give the same error.
     */
    private static void requireExecutable(File root, String path) throws Exception {
        File file = childFile(root, path);
        if (!file.isFile() || !file.canExecute())
            throw new IllegalStateException("Runtime archive is incomplete: executable " + path);
    }

    private static void requireDirectory(File root, String path) throws Exception {
        File file = childFile(root, path);
        if (!file.isDirectory()) throw new IllegalStateException("Runtime archive is incomplete: directory " + path);
    }

    /**
     * Throws unless the tree matches one of three layouts, picked in order: a SotC tree marked by
     * sotcport/run-sotc-bionic.sh, a Bionic tree marked by gow3port/run-bionic.sh, else a
     * rootfs-based tree. It checks only presence, permissions and manifest text, and is used on
     * both staged and installed trees.
     */
    private static void validateRuntime(File staging) throws Exception {
        boolean sotc = childFile(staging, "sotcport/run-sotc-bionic.sh").isFile();
        if (sotc) {
            requireExecutable(staging, "sotcport/run-sotc-bionic.sh");
            for (String path : new String[] {"sotcport/arm64/bin/sotc-probe",
                                             "sotcport/arm64/bin/orbis-pkg-util",
                                             "sotcport/arm64/python/bin/python3.13",
                                             "sotcport/arm64/lib/libbbgpu.so",
                                             "sotcport/arm64/lib/libgow3cpu.so",
                                             "sotcport/arm64/lib/libgow3gpu.so",
                                             "sotcport/arm64/lib/libgow3present.so",
                                             "sotcport/arm64/lib/libc++_shared.so",
                                             "sotcport/arm64/python/lib/libpython3.13.so",
                                             "sotcport/arm64/drivers/gamehub-dd/libvulkan_freedreno.so",
                                             "sotcport/scripts/sotc_prepare_game.py",
                                             "sotcport/scripts/sotc-upstream/scripts/prepare.py",
                                             "runtime-manifest.json"}) {
                // These only need to exist as regular files; unlike the launcher, their execute
                // bit is not checked.
                if (!childFile(staging, path).isFile())
                    throw new IllegalStateException("Incomplete SotC runtime: " + path);
            }
            requireDirectory(staging, "home/sotcport");
            String manifest = new String(Files.readAllBytes(childFile(staging, "runtime-manifest.json").toPath()),
                                         StandardCharsets.UTF_8);
            // Manifest identity is checked by plain substring search, not JSON parsing, so each
            // key must appear with exactly one space after the colon, as written here.
            if (!manifest.contains("\"schema\": 1") || !manifest.contains("\"runtime_backend\": \"bionic\"")
                || !manifest.contains("\"application_id\": \"com.sotc.android.daedalus\""))
                throw new IllegalStateException("Incompatible Shadow of the Colossus runtime identity");
            // The manifest itself opts into strict AOT mode, which adds six more required files;
            // without that string the tree passes without them.
            if (manifest.contains("\"aot_mode\": \"strict\"")) {
                for (String path : new String[] {"sotcport/arm64/lib/libbbcpu.so",
                                                 "sotcport/arm64/aot/sotc-patched-compiler.sha256",
                                                 "sotcport/arm64/aot/bundle/helpers-aarch64.o",
                                                 "sotcport/scripts/sotc_aot_compile.py",
                                                 "sotcport/scripts/cmdline_image.py",
                                                 "sotcport/scripts/sotc_aot_select.py"}) {
                    if (!childFile(staging, path).isFile())
                        throw new IllegalStateException("Strict SotC AOT runtime lacks " + path);
                }
            }
            return;
        }
        if (childFile(staging, "gow3port/run-bionic.sh").isFile()) {
            // A Bionic tree may also carry a SotC launcher. Its presence adds three required files
            // and changes which application_id the manifest must declare.
            boolean sotcLaunch = childFile(staging, "gow3port/run-sotc-bionic.sh").isFile();
            if (sotcLaunch) {
                requireExecutable(staging, "gow3port/run-sotc-bionic.sh");
                if (!childFile(staging, "gow3port/arm64/lib/libbbgpu.so").isFile()
                    || !childFile(staging, "gow3port/scripts/sotc_prepare_game.py").isFile()
                    || !childFile(staging, "gow3port/scripts/sotc-upstream/scripts/prepare.py").isFile())
                    throw new IllegalStateException("Incomplete SotC Bionic runtime");
            }
            for (String path : new String[] {"gow3port/run-bionic.sh", "gow3port/arm64/bin/gow3-probe",
                                             "gow3port/arm64/bin/gow3-prepare",
                                             "gow3port/arm64/bin/kgsl-chip-id",
                                             "gow3port/arm64/bin/orbis-pkg-util",
                                             "gow3port/arm64/python/bin/python3.13"})
                requireExecutable(staging, path);
            for (String path : new String[] {"gow3port/arm64/lib/libgow3cpu.so",
                                             "gow3port/arm64/lib/libgow3gpu.so",
                                             "gow3port/arm64/lib/libgow3present.so",
                                             "gow3port/arm64/lib/libc++_shared.so",
                                             "gow3port/arm64/python/lib/libpython3.13.so",
                                             "gow3port/arm64/drivers/gen8/libvulkan_freedreno.so",
                                             "runtime-manifest.json"})
                if (!childFile(staging, path).isFile())
                    throw new IllegalStateException("Incomplete Bionic runtime: " + path);
            String manifest = new String(Files.readAllBytes(childFile(staging, "runtime-manifest.json").toPath()),
                                         StandardCharsets.UTF_8);
            // Example: with gow3port/run-sotc-bionic.sh present, the manifest must contain
            // "application_id": "com.sotc.android.daedalus"; without it,
            // "com.welvelix.android.bionic". Both cases also need the java_package entry.
            if (!manifest.contains("\"schema\": 1") || !manifest.contains("\"runtime_backend\": \"bionic\"")
                || !manifest.contains("\"application_id\": \""
                                      + (sotcLaunch ? "com.sotc.android.daedalus" : "com.welvelix.android.bionic") + "\"")
                || !manifest.contains("\"java_package\": \"ro.cymerel.fexdroid\""))
                throw new IllegalStateException("Incompatible Bionic runtime identity");
            requireDirectory(staging, "home/gow3port");
            return;
        }
        // Fallback layout, reached when neither launcher script exists: the tree must hold a
        // complete rootfs with its loader, alongside the gow3port helper binaries.
        requireExecutable(staging, "rootfs/bin/sh");
        requireExecutable(staging, "rootfs/usr/bin/Xvfb");
        requireExecutable(staging, "rootfs/usr/libexec/fxshmd");
        requireExecutable(staging, "rootfs/usr/bin/FEX");
        requireExecutable(staging, "rootfs/usr/bin/python3.13");
        requireExecutable(staging, "gow3port/arm64/bin/gow3-probe");
        requireExecutable(staging, "gow3port/arm64/bin/kgsl-chip-id");
        requireExecutable(staging, "gow3port/arm64/bin/orbis-pkg-util");
        requireExecutable(staging, LOADER);
        requireDirectory(staging, "home/gow3port");
        // A rootfs nested inside bbport or gow3port is rejected outright, even when the top-level
        // rootfs is complete.
        if (childFile(staging, "bbport/rootfs").exists() || childFile(staging, "gow3port/rootfs").exists())
            throw new IllegalStateException("Runtime archive has an invalid nested rootfs layout");
        if (!childFile(staging, "gow3port/arm64/lib/libgow3cpu.so").isFile()
            || !childFile(staging, "gow3port/arm64/lib/libgow3gpu.so").isFile())
            throw new IllegalStateException("Runtime archive is incomplete: ARM64 libraries");
        File manifest = childFile(staging, "runtime-manifest.json");
        if (!manifest.isFile()) throw new IllegalStateException("Runtime archive is incomplete: manifest");
        String value = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // This layout's manifest uses schema_version rather than schema, and expects a different
        // application_id from the Bionic layouts.
        if (!value.contains("\"schema_version\": 1") || !value.contains("\"application_id\": \"com.welvelix.android\"")
            || !value.contains("\"java_package\": \"ro.cymerel.fexdroid\""))
            throw new IllegalStateException("Runtime archive is incompatible: manifest identity");
    }

    /**
     * A missing source is skipped silently; only an existing path that cannot be renamed is an
     * error, which promote turns into a rollback.
     */
    private static void renameRequired(File source, File target, String label) throws Exception {
        if (source.exists() && !source.renameTo(target))
            throw new IllegalStateException("Cannot stage old " + label);
    }

    /**
     * Copies user-owned files from the installed tree into the staged one before promotion.
     * Same-named staged files are overwritten, and other staged files stay in place.
     */
    private static void preserveUserData(File oldRoot, File staged) throws Exception {
        boolean sotc = childFile(staged, "sotcport/run-sotc-bionic.sh").isFile();
        // Order matters for SotC: gow3port/user is copied into sotcport/user first, then
        // sotcport/user itself, so where both hold the same file the SotC copy wins through
        // REPLACE_EXISTING.
        String[] sources = sotc ? new String[] {"gow3port/user", "sotcport/user", "sotcport/sotc.ini"}
                : new String[] {"gow3port/gow3.ini", "gow3port/user", "gow3port/Lossless.dll"};
        for (String relative : sources) {
            final Path source = new File(oldRoot, relative).toPath();
            // Old GoW3 user data moves into the SotC tree
            final Path target = new File(staged, sotc && relative.equals("gow3port/user")
                ? "sotcport/user" : relative).toPath();
            // NOFOLLOW_LINKS makes a dangling symbolic link count as present, and the later copy
            // reproduces the link itself instead of its target.
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) continue;
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    // Relativizing against source mirrors the layout: source/a/b becomes
                    // target/a/b. When source is a single file such as gow3.ini, visitFile gets an
                    // empty relative path, so the file lands exactly at target.
                    Files.createDirectories(target.resolve(source.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Path destination = target.resolve(source.relativize(file));
                    // The parent may be absent in the staged tree, as for a single-file source, so
                    // it is created before copying.
                    Files.createDirectories(destination.getParent());
                    Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING,
                               LinkOption.NOFOLLOW_LINKS);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Adds to the settings file every key the shipped .default.ini has and the current .ini lacks,
     * leaving existing lines and values untouched. Example: current "a=1" and defaults "a=2",
     * "b=3", "#c=4" give "a=1\nb=3\n": a is kept, b is appended and the comment line is skipped. A
     * missing current file starts empty, so it ends up holding the defaults' key lines.
     */
    private static void completeConfig(File staged) throws Exception {
        String base = childFile(staged, "sotcport/run-sotc-bionic.sh").isFile()
            ? "sotcport/sotc" : "gow3port/gow3";
        File defaults = childFile(staged, base + ".default.ini"), current = childFile(staged, base + ".ini");
        if (!defaults.isFile()) throw new IllegalStateException("Runtime archive is incomplete: default settings");
        String content = current.isFile()
            ? new String(Files.readAllBytes(current.toPath()), StandardCharsets.UTF_8) : "";
        Set<String> keys = new HashSet<>();
        for (String line : content.split("\\r?\\n")) {
            String key = line.trim(); int eq = key.indexOf('=');
            // Only lines with a non-empty key before the first '=' count; blank lines, comments
            // and lines like "=x" are ignored.
            if (!key.startsWith("#") && eq > 0) keys.add(key.substring(0, eq).trim());
        }
        StringBuilder merged = new StringBuilder(content);
        for (String line : Files.readAllLines(defaults.toPath(), StandardCharsets.UTF_8)) {
            String key = line.trim(); int eq = key.indexOf('=');
            // keys.add doubles as the duplicate filter. It returns false for a key already in the
            // file or already appended, so a key repeated in the defaults is added once.
            if (!key.startsWith("#") && eq > 0 && keys.add(key.substring(0, eq).trim())) {
                // Starts the appended line on its own line when the existing text lacks a trailing
                // newline.
                if (merged.length() > 0 && merged.charAt(merged.length() - 1) != '\n') merged.append('\n');
                merged.append(line).append('\n');
            }
        }
        // When there is nothing to add, the file is left untouched; a missing current file with no
        // default keys is not created.
        if (merged.toString().equals(content)) return;
        // Writing a sibling temporary file and atomically moving it over the ini means readers see
        // either the old file or the complete new one. The finally removes the temporary if the
        // write or move fails.
        File temporary = new File(current.getPath() + ".defaults.tmp");
        try {
            Files.write(temporary.toPath(), merged.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), current.toPath(),
                       StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Swaps the staged rootfs, component directory, home and manifest into filesDirectory, first
     * moving the current ones into .runtime-previous, then publishes the digest marker. Only the
     * component matching the staged layout is swapped; the other component directory stays as it
     * is. On success the backup is deleted, including any old rootfs the new layout does not ship.
     * On failure, the flags record which renames happened and the catch block undoes exactly
     * those.
     */
    private static void promote(File filesDirectory, File staged, String digest) throws Exception {
        File backup = new File(filesDirectory, ".runtime-previous");
        // Clears any backup left by an earlier attempt, so the renames below have free targets.
        deleteTree(backup);
        if (!backup.mkdirs()) throw new IllegalStateException("Cannot create runtime rollback directory");
        File oldRootfs = new File(backup, "rootfs");
        String componentName = childFile(staged, "sotcport/run-sotc-bionic.sh").isFile() ? "sotcport" : "gow3port";
        File oldComponent = new File(backup, componentName);
        File oldHome = new File(backup, "home");
        File oldManifest = new File(backup, "runtime-manifest.json");
        File currentRootfs = new File(filesDirectory, "rootfs");
        File currentComponent = new File(filesDirectory, componentName);
        File currentHome = new File(filesDirectory, "home");
        File currentManifest = new File(filesDirectory, "runtime-manifest.json");
        boolean backedUpRootfs = false;
        boolean backedUpComponent = false;
        boolean backedUpHome = false;
        boolean backedUpManifest = false;
        boolean promotedRootfs = false;
        boolean promotedComponent = false;
        boolean promotedHome = false;
        boolean promotedManifest = false;
        try {
            if (currentRootfs.exists()) {
                renameRequired(currentRootfs, oldRootfs, "rootfs");
                backedUpRootfs = true;
            }
            if (currentComponent.exists()) {
                renameRequired(currentComponent, oldComponent, componentName);
                backedUpComponent = true;
            }
            if (currentHome.exists()) {
                renameRequired(currentHome, oldHome, "home");
                backedUpHome = true;
            }
            if (currentManifest.exists()) {
                renameRequired(currentManifest, oldManifest, "manifest");
                backedUpManifest = true;
            }
            // rootfs is optional in the staged tree, since the Bionic layouts validate without
            // one; the component, home and manifest renames below must succeed.
            if (new File(staged, "rootfs").exists()) {
                if (!new File(staged, "rootfs").renameTo(currentRootfs))
                    throw new IllegalStateException("Cannot promote runtime rootfs");
                promotedRootfs = true;
            }
            if (!new File(staged, componentName).renameTo(currentComponent))
                throw new IllegalStateException("Cannot promote " + componentName);
            promotedComponent = true;
            if (!new File(staged, "home").renameTo(currentHome))
                throw new IllegalStateException("Cannot promote runtime home");
            promotedHome = true;
            if (!new File(staged, "runtime-manifest.json").renameTo(currentManifest))
                throw new IllegalStateException("Cannot promote runtime manifest");
            promotedManifest = true;
            // The marker is published last, after every directory is in place, so a marker naming
            // this digest implies a completed promotion; ensure relies on it to skip reinstalling.
            File marker = new File(filesDirectory, ".runtime.sha256");
            File temporaryMarker = new File(filesDirectory, ".runtime.sha256.part");
            Files.write(temporaryMarker.toPath(),
                        (digest + "\n").getBytes(StandardCharsets.US_ASCII));
            // The old marker is deleted first because File.renameTo is not specified to replace an
            // existing target.
            if (marker.exists() && !marker.delete()) throw new IllegalStateException("Cannot replace runtime marker");
            if (!temporaryMarker.renameTo(marker)) throw new IllegalStateException("Cannot publish runtime marker");
            deleteTree(backup);
        } catch (Exception error) {
            // The old runtime comes back below, so a marker this attempt published must go too.
            if (promotedManifest) new File(filesDirectory, ".runtime.sha256").delete();
            // Promoted items are removed before backups are renamed back, since each restore needs
            // its original path free. Rollback renames report no failure, and the original error
            // is rethrown.
            if (promotedManifest) deleteTree(currentManifest);
            if (promotedComponent) deleteTree(currentComponent);
            if (promotedRootfs) deleteTree(currentRootfs);
            if (promotedHome) deleteTree(currentHome);
            if (backedUpManifest && oldManifest.exists()) oldManifest.renameTo(currentManifest);
            if (backedUpComponent && oldComponent.exists()) oldComponent.renameTo(currentComponent);
            if (backedUpRootfs && oldRootfs.exists()) oldRootfs.renameTo(currentRootfs);
            if (backedUpHome && oldHome.exists()) oldHome.renameTo(currentHome);
            throw error;
        }
    }

    /**
     * Makes sure the runtime matching this APK is installed. Returns true only when a new one was
     * unpacked and promoted; false means the existing tree was kept. static synchronized
     * serialises callers on the class, so two calls never share the staging path or marker at
     * once. log receives a progress line only when installing.
     */
    public static synchronized boolean ensure(Context context, File filesDirectory, Consumer<String> log)
            throws Exception {
        String digest;
        try (InputStream value = context.getAssets().open("runtime.sha256")) {
            digest = new String(readAll(value), StandardCharsets.US_ASCII).trim();
        } catch (FileNotFoundException missing) {
            try {
                validateRuntime(filesDirectory);
                completeConfig(filesDirectory);
                return false;
            } catch (Exception ignored) {
                throw new IllegalStateException("This APK does not contain a complete runtime", missing);
            }
        }
        // The digest must be exactly 64 lowercase hex characters, the format hex produces for
        // SHA-256, so an uppercase digest fails here.
        if (!digest.matches("[0-9a-f]{64}")) throw new IllegalStateException("Invalid runtime digest");
        File marker = new File(filesDirectory, ".runtime.sha256");
        if (marker.isFile()) {
            String current = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim();
            // A matching marker alone is not enough: validation and config completion must also
            // succeed. Otherwise the exception is swallowed and a full reinstall follows.
            if (digest.equals(current)) {
                try {
                    validateRuntime(filesDirectory);
                    completeConfig(filesDirectory);
                    return false;
                } catch (Exception ignored) {
                    // Reinstall below if the installed runtime is broken.
                }
            }
        }
        log.accept("Installing Android Bionic runtime…");
        File archive = new File(filesDirectory, "runtime.tar.gz.part");
        // The digest in the staging name keeps staging trees of different payloads apart; any
        // leftover tree for this digest is removed first.
        File staged = new File(filesDirectory, ".runtime-staging-" + digest);
        deleteTree(staged);
        if (!staged.mkdirs()) throw new IllegalStateException("Cannot create runtime staging directory");
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try {
            try (InputStream input = context.getAssets().open("runtime.payload");
                    FileOutputStream output = new FileOutputStream(archive)) {
                byte[] buffer = new byte[1024 * 1024];
                // Hashing the bytes as they are written verifies exactly what tar will read,
                // without a second pass over the archive.
                for (int count; (count = input.read(buffer)) != -1; ) {
                    messageDigest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Syncs the descriptor so the archive's bytes reach storage before the stream
                // closes.
                output.getFD().sync();
            }
            if (!digest.equals(hex(messageDigest.digest())))
                throw new IllegalStateException("Runtime archive checksum mismatch");
            // stderr is merged into stdout and drained fully before waitFor, so tar cannot block
            // on a full pipe. At most the first 2048 bytes of that output go into the error
            // message.
            Process process = new ProcessBuilder("/system/bin/tar", "-oxzf", archive.getAbsolutePath(),
                                                 "-C", staged.getAbsolutePath())
                    .redirectErrorStream(true).start();
            byte[] extractorOutput;
            try (InputStream value = process.getInputStream()) { extractorOutput = readAll(value); }
            if (process.waitFor() != 0) throw new IllegalStateException("Runtime extraction failed: " +
                new String(extractorOutput, 0, Math.min(extractorOutput.length, 2048),
                           StandardCharsets.UTF_8));
            // The order matters: user files are copied over a tree already known to be complete,
            // defaults fill in only keys the preserved ini lacks, and nothing touches the live
            // tree until promote.
            validateRuntime(staged);
            preserveUserData(filesDirectory, staged);
            File oldPluginModule = childFile(filesDirectory, "sotcport/user/aot/libSotcAot.so");
            File newPluginModule = childFile(staged, "sotcport/user/aot/libSotcAot.so");
            // A compiled AOT module in the installed tree must reappear in the staged tree with
            // the same byte length after preserveUserData. Otherwise the install aborts before
            // promotion, leaving the live tree untouched. Only the length is compared.
            if (oldPluginModule.isFile() && (!newPluginModule.isFile()
                    || oldPluginModule.length() != newPluginModule.length()))
                throw new IllegalStateException("AOT code cache not preserved on runtime update");
            completeConfig(staged);
            promote(filesDirectory, staged, digest);
        } finally {
            archive.delete();
            deleteTree(staged);
        }
        return true;
    }

    /**
     * Private constructor: the class is never instantiated and all its members are static.
     */
    private RuntimeInstaller() {}
}
