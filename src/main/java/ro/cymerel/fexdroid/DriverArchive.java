/*
 * Installs, reads and checks custom Vulkan driver packages for GpuDriverManager. A package is a
 * ZIP with a meta.json (name, libraryName, minApi) beside an Android ARM64 shared library. Each
 * installed package lives in root/<id>, where id is the SHA-256 of the ZIP's bytes; install
 * extracts into a staging folder under root and renames it into place only after every check
 * passed, so a refused package leaves nothing behind.
 */
package ro.cymerel.fexdroid;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriverArchive {
    private static final String METADATA = "meta.json";

    public enum Reason { NEWER_ANDROID, WRONG_ABI, NOT_SHARED_LIBRARY, MISSING_LIBRARY, MISSING_METADATA, UNSAFE_PATH }

    public static final class Rejected extends IOException {
        public final Reason reason;

        Rejected(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    public static final class Metadata {
        public final String name;
        public final String libraryName;
        public final int minApi;

        public Metadata(String name, String libraryName, int minApi) {
            this.name = name;
            this.libraryName = libraryName;
            this.minApi = minApi;
        }
    }

    /** Reads the extracted meta.json; install refuses the package when it throws. */
    public interface MetadataReader {
        Metadata read(File metadata) throws Exception;
    }

    public static final class Installed {
        public final String id;
        public final String name;
        public final File library;

        private Installed(String id, String name, File library) {
            this.id = id;
            this.name = name;
            this.library = library;
        }
    }

    private DriverArchive() {}

    /** The file that name denotes in folder, refused when it is absolute or leads out of folder. */
    private static File inside(File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (name.startsWith("/") || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
            throw new Rejected(Reason.UNSAFE_PATH, "Driver package path leaves its folder: " + name);
        return file;
    }

    private static Installed open(File folder, String id, Metadata metadata, int sdk) throws IOException {
        if (metadata.minApi > sdk)
            throw new Rejected(Reason.NEWER_ANDROID, "Driver needs Android API " + metadata.minApi);
        File library = inside(folder, metadata.libraryName);
        if (!library.isFile()) throw new Rejected(Reason.MISSING_LIBRARY, "Driver library missing: " + metadata.libraryName);
        return new Installed(id, metadata.name, library);
    }

    /**
     * install keeps the package's meta.json in root/<id>, and this reads back its name,
     * libraryName and minApi keys, the ones GpuDriverManager's reader takes from it.
     */
    public static Installed read(File root, String id, int sdk) throws IOException {
        File folder = new File(root, id);
        File metadata = new File(folder, METADATA);
        if (!metadata.isFile()) throw new Rejected(Reason.MISSING_METADATA, "Driver not installed: " + id);
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
            return open(folder, id, new Metadata(o.getString("name"), o.getString("libraryName"), o.getInt("minApi")), sdk);
        } catch (JSONException e) {
            throw new Rejected(Reason.MISSING_METADATA, "Invalid driver metadata: " + e.getMessage());
        }
    }

    /**
     * Requires a 64-bit little-endian ELF shared object (e_type ET_DYN) for AArch64 (e_machine
     * 183), the only kind the Bionic runtime can load.
     */
    public static void validateLibrary(File library) throws IOException {
        if (!library.isFile()) throw new Rejected(Reason.MISSING_LIBRARY, "Driver library missing: " + library);
        byte[] header = new byte[64];
        try (DataInputStream input = new DataInputStream(new FileInputStream(library))) {
            input.readFully(header);
        } catch (IOException shortFile) {
            throw new Rejected(Reason.NOT_SHARED_LIBRARY, "Driver library is not an ELF file");
        }
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F')
            throw new Rejected(Reason.NOT_SHARED_LIBRARY, "Driver library is not an ELF file");
        int machine = (header[18] & 0xff) | (header[19] & 0xff) << 8;
        if (header[4] != 2 || header[5] != 1 || machine != 183)
            throw new Rejected(Reason.WRONG_ABI, "Driver library is not for 64-bit ARM");
        if (((header[16] & 0xff) | (header[17] & 0xff) << 8) != 3)
            throw new Rejected(Reason.NOT_SHARED_LIBRARY, "Driver library is not a shared library");
    }

    public static Installed install(File root, InputStream zip, int sdk, MetadataReader reader) throws Exception {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create " + root);
        // Names starting with a dot never match the hex ids GpuDriverManager lists.
        File archive = Files.createTempFile(root.toPath(), ".import-", ".zip").toFile();
        File staging = Files.createTempDirectory(root.toPath(), ".staging-").toFile();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (OutputStream output = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = zip.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            String id = RuntimeInstaller.hex(digest.digest());
            try (ZipFile file = new ZipFile(archive)) {
                for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    File target = inside(staging, entry.getName());
                    if (entry.isDirectory()) {
                        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
                        continue;
                    }
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
                    try (InputStream input = file.getInputStream(entry)) {
                        Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            File metadata = new File(staging, METADATA);
            if (!metadata.isFile()) throw new Rejected(Reason.MISSING_METADATA, "Driver package has no " + METADATA);
            validateLibrary(open(staging, id, reader.read(metadata), sdk).library);
            // The id names the bytes, so a folder already there holds this same package.
            File folder = new File(root, id);
            if (!folder.exists())
                Files.move(staging.toPath(), folder.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return read(root, id, sdk);
        } finally {
            archive.delete();
            RuntimeInstaller.deleteTree(staging);
        }
    }
}
