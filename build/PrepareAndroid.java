/*
 * Runs the build step in a fixed order: main unpacks both AAR sets, builds the supplement package,
 * then assembles and runs one aapt command. unpack fills the packages and resDirs lists only for
 * the main set, and main turns them into --extra-packages and extra -S arguments, so the aapt call
 * has to come after both unpack calls. supplement must run first because its apk is passed as a
 * second -I include. Every aapt call goes through run, which keeps the tool's output quiet unless
 * it fails.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in
 * target/aars (their classes into target/classes or target/test-classes, their res/ folders
 * into target/aar-res), then runs Debian's aapt once to make every R class and the resource
 * package that Robolectric reads (target/resources.ap_).
 * Arguments: project folder, build folder, framework-res.apk.
 */
public class PrepareAndroid {
    /**
     * Captures the first package="..." value in a manifest's text; used on each main AAR's
     * AndroidManifest.xml.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only the self-closing form with a single name attribute, e.g. <id name="foo"/>,
     * which unpack rewrites to <item type="id" name="foo"/>; an id element with other attributes
     * or a body is left as it is.
     */
    private static final Pattern BARE_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        // Arguments are positional; a missing one fails here with ArrayIndexOutOfBoundsException.
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Main scope: classes go to target/classes, each AAR's res files are copied under
        // target/aar-res/<name>, and both lists are filled.
        unpack(target.resolve("aars/main"), target.resolve("classes"), target.resolve("aar-res"), packages, resDirs);
        // Test scope passes null for the res folder and both lists, so only classes are extracted,
        // and AARs also present in aars/main are skipped.
        unpack(target.resolve("aars/test"), target.resolve("test-classes"), null, null, null);

        Path supplement = supplement(target, frameworkRes);
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The project's own res folder is the first -S, and aapt gives the first match precedence,
        // so the project's resources win over any AAR's; --auto-add-overlay lets the later folders
        // add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-I", supplement.toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = project.resolve("src/main/assets");
        // The -A argument is added only when the assets folder exists.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // The fixed package goes first, ahead of the AAR packages; joined with colons the value
        // reads e.g. "shoujiduoduo.duovideolib:p.one:p.two".
        packages.add(0, "shoujiduoduo.duovideolib");
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        run(cmd);
    }

    /**
     * For each .aar in one folder, the classes of classes.jar and of jars under libs/ are
     * extracted into classes; with a resRoot, res files are copied under resRoot/<aar name>/res
     * and that folder is appended to resDirs; with a packages list, the manifest's package is
     * appended. A null resRoot also marks the call as the test scope.
     */
    private static void unpack(Path aars, Path classes, Path resRoot, List<String> packages, List<Path> resDirs)
            throws IOException {
        // listFiles returns null when the folder does not exist, which ends the call before any
        // folder is created; its order is not guaranteed, so the order of resDirs, and with it -S
        // precedence among AARs, follows the file system.
        File[] files = aars.toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        if (files == null) {
            return;
        }
        Files.createDirectories(classes);
        for (File aar : files) {
            // From aars/test, resolveSibling("main") points at aars/main; an AAR with the same
            // file name there already had its classes extracted into target/classes.
            if (resRoot == null && aars.resolveSibling("main").resolve(aar.getName()).toFile().exists()) {
                continue; // test-scope copy of a main AAR
            }
            // Strips only a trailing .aar, e.g. core-1.0.aar becomes core-1.0, so each AAR's
            // resources get their own folder and same-named files from different AARs don't
            // overwrite each other.
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String path = entry.getName();
                    // Matches jars at any depth under libs/; classes from later jars replace
                    // same-named ones already extracted.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unzipClasses(in, classes);
                        }
                    } else if (resRoot != null && path.startsWith("res/") && !entry.isDirectory()) {
                        Path out = resRoot.resolve(name).resolve(path);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Also matches qualified folders such as res/values-v21; the text is
                        // decoded and re-encoded as UTF-8.
                        if (path.startsWith("res/values") && path.endsWith(".xml")) {
                            String text = new String(data, StandardCharsets.UTF_8);
                            Matcher m = BARE_ID.matcher(text);
                            data = m.replaceAll("<item type=\"id\" name=\"$1\"/>").getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    } else if (packages != null && path.equals("AndroidManifest.xml")) {
                        // An AAR whose manifest has no package attribute adds nothing here; one
                        // without res files still adds its package.
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) {
                            packages.add(m.group(1));
                        }
                    }
                }
            }
            if (resRoot != null && Files.isDirectory(resRoot.resolve(name).resolve("res"))) {
                resDirs.add(resRoot.resolve(name).resolve("res"));
            }
        }
    }

    /**
     * Reads the nested jar as a stream and copies only .class entries, each to the path its entry
     * name gives, e.g. a/b/C.class into classes/a/b/; existing files are replaced, so repeated
     * builds overwrite earlier output. Files.copy stops at the end of the current entry because
     * the zip stream reports end of data there.
     */
    private static void unzipClasses(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                continue;
            }
            Path out = classes.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * framework-res.apk (API 29) lacks attributes that newer AARs name; a tiny package named
     * "android" declares them with their real ids.
     */
    private static Path supplement(Path target, String frameworkRes) throws Exception {
        // The folder, its two files and the apk are rewritten on every run.
        Path dir = target.resolve("android-supplement");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"),
                "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                        + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = target.resolve("android-supplement.apk");
        // Built against framework-res.apk; the result is what main passes to its aapt call as the
        // second include.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", frameworkRes, "-F", apk.toString()));
        return apk;
    }

    private static void run(List<String> cmd) throws Exception {
        // aapt warns at length about the supplement's attribute ids: show its output only on failure
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading the merged output to its end before waitFor keeps the process from blocking on a
        // full pipe.
        byte[] output = p.getInputStream().readAllBytes();
        // On success the output is dropped; on a non-zero exit it is printed and the whole command
        // line goes into the exception.
        if (p.waitFor() != 0) {
            System.err.write(output);
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }
}
