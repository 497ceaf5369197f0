/*
 * Copies one runtime's binary files out of the jar that holds RuntimeBridge into the working
 * directory, and records the result so it runs at most once per runtime per process.
 * extractBinariesFromJar works out a prefix for the OS and architecture and compares the manifest
 * Version with a version.txt in the target folder. If extraction is needed, it walks either a
 * plain JarFile or a jar: URL stream, going into .jar and .zip entries down to a fixed depth. Each
 * matching entry is checked against path traversal, written to a uniquely named temp sibling, then
 * moved over the target. Static maps hold finished runtimes and per-runtime locks, and a
 * thread-local flag marks skipped in-use files so a later call retries.
 */
package com.ixledex.sdk.tools;

import com.ixledex.sdk.RuntimeBridge;
import com.ixledex.utils.UtilsConst;
import com.ixledex.utils.messagehelper.MessageHelper;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Extracts bundled runtime binaries from the jar to disk.
 * <p>
 * Security features:
 * - Path traversal protection for archive entries
 * - Nested/outer-jar extraction when runtime was embedded
 * - Supports nested jar recursion
 * - Writes files to a temporary file first, then moves them into place
 */
public final class BinariesUnloader {

    /**
     * No instances are made; every member is static.
     */
    private BinariesUnloader() { }

    /**
     * Depth counts archive levels below the outer container. Archives found at depth 8 are not
     * opened, so the deepest archive read sits 8 levels down.
     */
    private static final int MAX_NESTED_ARCHIVE_DEPTH = 8;

    /**
     * Maps a runtime name to true once extraction finished with no file skipped. It holds false
     * after a failure or a skip, and because only true short-circuits, the next call tries again.
     */
    private static final Map<String, Boolean> extractedForRuntime = new ConcurrentHashMap<>();
    /**
     * One monitor per runtime name, created on first use and kept. Different runtimes can extract
     * at the same time, while calls for the same runtime run one after another.
     */
    private static final Map<String, Object> runtimeLocks = new ConcurrentHashMap<>();
    // Set when a file in use was left as it is, so this extraction writes no version file.
    private static final ThreadLocal<Boolean> skippedInUse = ThreadLocal.withInitial(() -> false);

    /**
     * Defers opening an entry's stream until extractEntry has decided to write it, so directory
     * and skipped entries never open one.
     */
    private interface InputStreamSupplier {
        InputStream open() throws IOException;
    }

    /**
     * Extract binaries for a runtime from the enclosing jar (including nested jars) to the working directory.
     */
    public static void extractBinariesFromJar(String runtimeName) {
        // On Android nothing is extracted and nothing is recorded, so each call returns here.
        if (isAndroid()) {
            return;
        }

        // Lock-free fast path; it is checked again under the lock because another thread may
        // finish in between.
        Boolean done = extractedForRuntime.get(runtimeName);
        if (done != null && done) {
            return;
        }

        Object lock = runtimeLocks.computeIfAbsent(runtimeName, rn -> new Object());
        synchronized (lock) {
            done = extractedForRuntime.get(runtimeName);
            if (done != null && done) {
                return;
            }

            try {
                // The ThreadLocal keeps its value across calls on the same thread, so a stale true
                // from an earlier runtime would otherwise hold back this runtime's version file.
                skippedInUse.set(false);
                // For example, runtime "Native" with os.name "Linux" and os.arch "amd64" gives
                // "Binaries/Native/Linux/X64/".
                String binariesRuntimePath = getBinariesSpecificPath(runtimeName); // e.g. Binaries/Native/Windows/X64/
                // Null when no manifest on the class path has a Version attribute. needsExtraction
                // then only checks that the folder exists, and no version file is written.
                String currentVersion = getManifestProperty("Version");

                // Entry names keep their full jar path, so they resolve against the working
                // directory, not destRoot. "Binaries/Native/Linux/X64/a.so" lands at the working
                // directory plus that path.
                Path baseRoot = Paths.get(UtilsConst.getWorkingDirectory());
                Path destRoot = baseRoot.resolve(binariesRuntimePath);

                if (!needsExtraction(destRoot, currentVersion)) {
                    // already extracted & up-to-date
                } else {
                    ensureDirectory(destRoot);

                    String container = getJarPath(); // file path or "...jar!/..."
                    // A "!" means the code source is itself inside an archive, so it can only be
                    // read as a stream through a jar: URL. Otherwise the jar is opened with random
                    // access.
                    if (container.contains("!")) {
                        try (JarInputStream jis = openNestedJarStream(container)) {
                            extractFromJarInputStream(jis, binariesRuntimePath, baseRoot);
                        }
                    } else {
                        try (JarFile jarFile = new JarFile(container)) {
                            extractFromJarFile(jarFile, binariesRuntimePath, baseRoot);
                        }
                    }

                    // The version file is written only after every entry is extracted. If
                    // extraction fails partway or a file in use was left as it is, the file stays
                    // missing or old, and needsExtraction returns true next time.
                    if (currentVersion != null && !skippedInUse.get()) {
                        writeVersionFile(destRoot, currentVersion);
                    }
                }

                // Also reached when no extraction was needed; skippedInUse is still false then, so
                // the runtime is marked done.
                extractedForRuntime.put(runtimeName, !skippedInUse.get());
            } catch (Exception ex) {
                safeLog("BinariesUnloader exception: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                extractedForRuntime.put(runtimeName, false);
            }
        }
    }

    private static void extractFromJarFile(JarFile jarFile, String prefix, Path baseRoot) throws IOException {
        // The jar's own file name starts the source chain that appears in log messages for nested
        // archives.
        extractFromJarFile(jarFile, prefix, baseRoot, 0, jarFile.getName());
    }

    private static void extractFromJarFile(JarFile jarFile, String prefix, Path baseRoot, int depth, String source) throws IOException {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            // Entries under the runtime prefix are written as files even if named .jar or .zip;
            // the continue keeps them from also being opened as archives.
            if (entryName.startsWith(prefix)) {
                extractEntry(entry, () -> jarFile.getInputStream(entry), baseRoot);
                continue;
            }

            if (isNestedArchive(entryName) && depth < MAX_NESTED_ARCHIVE_DEPTH) {
                String nestedSource = source + "!/" + entryName;
                // The catch also covers write and path-check failures for entries inside the
                // nested archive. These are logged and the remaining outer entries are still
                // processed.
                try (InputStream nested = jarFile.getInputStream(entry)) {
                    extractFromArchiveInputStream(nested, prefix, baseRoot, depth + 1, nestedSource);
                } catch (IOException nestedEx) {
                    safeLog("Skipping unreadable nested archive '" + nestedSource + "': " + nestedEx.getMessage());
                }
            }
        }
    }

    private static void extractFromJarInputStream(JarInputStream jis, String prefix, Path baseRoot) throws IOException {
        extractFromJarInputStream(jis, prefix, baseRoot, 0, "nested-jar-url");
    }

    private static void extractFromJarInputStream(JarInputStream jis, String prefix, Path baseRoot, int depth, String source) throws IOException {
        JarEntry entry;
        while ((entry = jis.getNextJarEntry()) != null) {
            String entryName = entry.getName();
            if (entryName.startsWith(prefix)) {
                // JarInputStream is positioned at this entry's data. The wrapper lets
                // extractEntry's try-with-resources close without closing jis, which must go on to
                // the next entry.
                InputStreamSupplier supplier = () -> nonClosing(jis);
                extractEntry(entry, supplier, baseRoot);
                continue;
            }

            if (isNestedArchive(entryName) && depth < MAX_NESTED_ARCHIVE_DEPTH) {
                String nestedSource = source + "!/" + entryName;
                try {
                    // Wrapped for the same reason: closing the nested JarInputStream at the end of
                    // its walk would otherwise close the enclosing stream.
                    extractFromArchiveInputStream(nonClosing(jis), prefix, baseRoot, depth + 1, nestedSource);
                } catch (IOException nestedEx) {
                    safeLog("Skipping unreadable nested archive '" + nestedSource + "': " + nestedEx.getMessage());
                }
            }
        }
    }

    private static void extractFromArchiveInputStream(InputStream in, String prefix, Path baseRoot, int depth, String source) throws IOException {
        // Recursion guard applied when the archive is opened, separate from the caller's depth
        // check.
        if (depth > MAX_NESTED_ARCHIVE_DEPTH) {
            safeLog("Nested archive depth limit reached for " + source);
            return;
        }
        try (JarInputStream nested = new JarInputStream(in)) {
            extractFromJarInputStream(nested, prefix, baseRoot, depth, source);
        }
    }

    private static void extractEntry(JarEntry entry,
                                     InputStreamSupplier input,
                                     Path baseRoot) throws IOException {

        String entryName = entry.getName();

        // Directory entries only create folders, and they still go through the traversal check.
        if (entry.isDirectory()) {
            Path dir = safeResolve(baseRoot, entryName);
            Files.createDirectories(dir);
            return;
        }

        Path target = safeResolve(baseRoot, entryName);
        // Parent folders are created before the in-use check, so they exist even when the file
        // itself is skipped.
        ensureDirectory(target.getParent());

        // A file that is locked or can't be opened read-write is left as it is. The other entries
        // are still extracted, but no version file is written, so a later call replaces it.
        if (isFileInUse(target.toString())) {
            skippedInUse.set(true);
            return;
        }

        // The random suffix gives each writer its own temp file, so threads or processes
        // extracting the same target never share partial data.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID().toString());
        try (InputStream in = input.open();
             OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            copy(in, out);
        } catch (IOException ex) {
            Files.deleteIfExists(tmp);
            throw ex;
        }

        try {
            // Readers see either the old file or the complete new one, never a partial write.
            // Where an atomic move is unsupported, a plain replacing move is used.
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Gone after a move; left behind only when the move failed.
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Example: the folder exists, the manifest says 2.1 and version.txt holds '2.1' with a
     * newline. Quotes and whitespace are stripped, the strings match, and false is returned.
     */
    private static boolean needsExtraction(Path destRoot, String currentVersion) throws IOException {
        if (!Files.isDirectory(destRoot)) return true;
        if (currentVersion == null) return false;

        Path versionFile = destRoot.resolve("version.txt");
        if (!Files.exists(versionFile)) return true;

        String oldVersion = new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8)
                .replace("'", "").trim();
        return !currentVersion.equals(oldVersion);
    }

    private static void writeVersionFile(Path destRoot, String currentVersion) throws IOException {
        // Written directly with no temp file, and only after every entry has been extracted.
        Path versionFile = destRoot.resolve("version.txt");
        ensureDirectory(destRoot);
        Files.write(versionFile, currentVersion.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Only Native and Perl get OS and architecture subfolders; any other name, such as X, gives
     * "Binaries/X/".
     */
    private static String getBinariesSpecificPath(String runtimeName) {
        String osName = getOsName();
        String arch = getOsArch();
        if ("Native".equals(runtimeName) || "Perl".equals(runtimeName)) {
            return "Binaries/" + runtimeName + "/" + osName + "/" + arch + "/";
        }
        return "Binaries/" + runtimeName + "/";
    }

    private static boolean isAndroid() {
        // A missing property reads as an empty string, so it never matches.
        String vendor  = System.getProperty("java.vendor", "").toLowerCase(Locale.US);
        String rt      = System.getProperty("java.runtime.name", "").toLowerCase(Locale.US);
        String osver   = System.getProperty("os.version", "").toLowerCase(Locale.US);
        return vendor.contains("android") || rt.contains("android") || osver.contains("android");
    }

    private static String getOsArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Order matters: aarch64 and arm64 are tested before "arm" and before the generic "64".
        // Otherwise they would come out as ARM or X64. Any value matching none of these, such as
        // "x86" or "i386", gives X86.
        if (arch.contains("aarch64") || arch.contains("arm64")) return "ARM64";
        else if (arch.contains("arm")) return "ARM";
        else if (arch.contains("64") || arch.contains("amd64") || arch.contains("x86_64")) return "X64";
        return "X86";
    }

    private static String getOsName() {
        // Anything containing neither "win" nor "mac" is treated as Linux.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "Windows";
        else if (os.contains("mac")) return "MacOs";
        return "Linux";
    }

    private static JarInputStream openNestedJarStream(String jarUrl) throws IOException {
        URL url = validateNestedJarUrl(jarUrl);
        JarURLConnection conn = (JarURLConnection) url.openConnection();
        // Caching is turned off for this connection, so opening it does not reuse or fill the
        // shared jar: URL cache.
        conn.setUseCaches(false);
        return new JarInputStream(conn.getInputStream());
    }

    /**
     * Example: "jar:file:/x/app.jar!/lib/inner.jar" has the file part
     * "file:/x/app.jar!/lib/inner.jar". It is cut at the first "!/", and "file:/x/app.jar" is
     * checked as a local file. The original URL is returned unchanged.
     */
    static URL validateNestedJarUrl(String jarUrl) throws IOException {
        URL url = new URL(jarUrl);
        if (!"jar".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Only local jar URLs are allowed for binary extraction.");
        }

        String filePart = url.getFile();
        int separatorIndex = filePart.indexOf("!/");
        if (separatorIndex < 0) {
            throw new IOException("Invalid nested jar URL for binary extraction.");
        }

        URL jarFileUrl = new URL(filePart.substring(0, separatorIndex));
        validateLocalJarFileUrl(jarFileUrl);
        return url;
    }

    /**
     * Returns the normalized local path once every check passes; each rejection is an IOException.
     */
    private static Path validateLocalJarFileUrl(URL jarFileUrl) throws IOException {
        if (!"file".equalsIgnoreCase(jarFileUrl.getProtocol())) {
            throw new IOException("Only local jar files are allowed for binary extraction.");
        }

        URI jarUri;
        try {
            jarUri = jarFileUrl.toURI();
        } catch (URISyntaxException ex) {
            throw new IOException("Invalid local jar URL for binary extraction.", ex);
        }

        String host = jarFileUrl.getHost();
        if (host != null && !host.isEmpty()
                && !"localhost".equalsIgnoreCase(host)
                && !InetAddress.getLoopbackAddress().getHostAddress().equals(host)) {
            throw new IOException("Remote jar hosts are not allowed for binary extraction.");
        }

        // The URI authority gets the same test, with "[::1]" also accepted.
        String authority = jarUri.getAuthority();
        if (authority != null && !authority.isEmpty()
                && !"localhost".equalsIgnoreCase(authority)
                && !InetAddress.getLoopbackAddress().getHostAddress().equals(authority)
                && !"[::1]".equalsIgnoreCase(authority)) {
            throw new IOException("Remote jar hosts are not allowed for binary extraction.");
        }

        String rawPath = jarUri.getRawPath();
        // A raw path starting with "//" names a network share.
        if (rawPath != null && rawPath.startsWith("//")) {
            throw new IOException("Network jar paths are not allowed for binary extraction.");
        }

        Path jarPath;
        try {
            // Paths.get(URI) throws IllegalArgumentException for URIs it cannot map to a file, and
            // this turns that into the method's IOException.
            jarPath = Paths.get(jarUri).normalize();
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid local jar URL for binary extraction.", ex);
        }

        // A path beginning with two backslashes is a Windows UNC share.
        if (jarPath.isAbsolute() && jarPath.toString().startsWith("\\\\")) {
            throw new IOException("Network jar paths are not allowed for binary extraction.");
        }

        if (!Files.isRegularFile(jarPath)) {
            throw new IOException("Binary extraction source jar does not exist: " + jarPath);
        }

        return jarPath;
    }

    /** Returns either a plain file path (".../Ixledex.jar") or a nested jar URL ("jar:file:...jar!/path.jar"). */
    private static String getJarPath() {
        URL url;
        try {
            // The fallback is the class resource URL, which ends in ".class" and is trimmed below.
            url = RuntimeBridge.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (SecurityException ex) {
            url = RuntimeBridge.class.getResource(RuntimeBridge.class.getSimpleName() + ".class");
        }

        if (url == null) {
            throw new IllegalStateException("Cannot determine Ixledex jar location.");
        }

        String extURL = url.toExternalForm();
        // A code-source location that already points into a nested jar is returned as a jar: URL.
        // extractBinariesFromJar detects it by its "!".
        if (extURL.contains(".jar!") && !extURL.endsWith(".class")) {
            // Return the nested jar URL as-is so callers can use
            // openNestedJarStream() which expects a "jar:..." URL.
            return extURL;
        }

        // Example: "jar:file:/x/a.jar!/com/ixledex/sdk/RuntimeBridge.class" loses its class suffix
        // to become "jar:file:/x/a.jar!". Dropping "jar:" and the trailing "!" then gives
        // "file:/x/a.jar".
        if (!extURL.endsWith(".jar")) {
            String suffix = "/" + RuntimeBridge.class.getName().replace(".", "/") + ".class";
            extURL = extURL.replace(suffix, "");
            if (extURL.startsWith("jar:") && extURL.endsWith(".jar!")) {
                extURL = extURL.substring(4, extURL.length() - 1);
            }
        }

        // If validation fails, the URL's path part is used as an absolute file path, and JarFile
        // then opens or rejects it.
        try {
            return validateLocalJarFileUrl(new URL(extURL)).toString();
        } catch (IOException ex) {
            return new File(url.getPath()).getAbsolutePath();
        }
    }

    /**
     * Read a manifest property from one of the jar(s) in the classloader.
     */
    public static String getManifestProperty(String propertyName) throws IOException {
        // Returns the value from the first manifest, in class loader order, that has the
        // attribute. That is not necessarily this library's jar. Read errors propagate, and null
        // means none had it.
        Enumeration<URL> resources = BinariesUnloader.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (resources.hasMoreElements()) {
            try (InputStream input = resources.nextElement().openStream()) {
                Manifest manifest = new Manifest(input);
                Attributes main = manifest.getMainAttributes();
                String value = main.getValue(propertyName);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    // ================= Helpers =================

    /** Resolve entry name against baseRoot with path traversal protection. */
    private static Path safeResolve(Path baseRoot, String entryName) throws IOException {
        // Reject entries that resolve outside baseRoot
        Path target = baseRoot.resolve(entryName).normalize();
        Path allowed = baseRoot.normalize();
        // Example: base /wd with entry "../etc/x" normalizes to /etc/x, which does not start with
        // /wd and is rejected. Path.startsWith compares whole name elements, so /wd2/x also fails.
        if (!target.startsWith(allowed)) {
            throw new IOException("Blocked suspicious entry path: " + entryName);
        }
        return target;
    }

    private static void ensureDirectory(Path dir) throws IOException {
        // A null path, such as the parent of a bare file name, is ignored.
        if (dir != null && !Files.isDirectory(dir)) {
            Files.createDirectories(dir);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // Copies until read returns -1; a zero-length read just loops again.
        while ((len = in.read(buf)) >= 0) {
            out.write(buf, 0, len);
        }
    }

    private static boolean isNestedArchive(String entryName) {
        String name = entryName.toLowerCase(Locale.ROOT);
        return name.endsWith(".jar") || name.endsWith(".zip");
    }

    private static InputStream nonClosing(InputStream in) {
        return new FilterInputStream(in) {
            @Override
            public void close() {
                // keep parent stream open
            }
        };
    }

    private static void safeLog(String msg) {
        try {
            // Any logging failure is swallowed so that logging never changes the outcome.
            MessageHelper.getInstance().sendMessageToAppInsights("SdkException", msg);
        } catch (Throwable ignored) { }
    }

    /**
     * Check if a file is locked or cannot be opened for reading and writing.
     */
    private static boolean isFileInUse(String filePath) {
        Path path = Paths.get(filePath);
        // A missing file counts as not in use, so it is simply created.
        if (!Files.exists(path)) {
            return false;
        }

        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            // tryLock returns null when another process holds a lock. OverlappingFileLockException
            // means this JVM already holds one, and any open failure, such as no write permission,
            // also counts as in use. A lock that is obtained is released at once.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true;
            } else {
                lock.release();
                return false;
            }
        } catch (OverlappingFileLockException | IOException e) {
            return true;
        }
    }
}
