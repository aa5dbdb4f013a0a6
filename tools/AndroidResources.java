// Build step run by Maven (generate-sources): unpacks the AAR dependencies, puts their classes where
// javac and Surefire look (target/classes, test-only AARs in target/test-classes) and runs Debian's aapt
// once over the app's and the AARs' resources, writing R and target/android/resources.ap_.
// Arguments: the build directory and the folder holding the framework's resources.arsc.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * args[0] is the build directory and args[1] is passed to aapt as its -I include.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String framework = args[1];
        Path copiedList = target.resolve("aar-copied.txt");
        // Files copied out of AAR jars by the previous run are listed in aar-copied.txt and
        // deleted first, so classes from a dependency that has since been dropped don't stay in
        // target/classes.
        if (Files.exists(copiedList)) {
            for (String line : Files.readAllLines(copiedList)) Files.deleteIfExists(Paths.get(line));
        }
        List<String> runtime = readList(target.resolve("aars-runtime.txt"));
        List<String> test = readList(target.resolve("aars-test.txt"));
        List<String> copied = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        Path unpacked = target.resolve("aars");
        // Only AARs named in the test list are processed. One that is also in the runtime list
        // counts as main and goes to classes; one that is only in the test list goes to
        // test-classes.
        for (String aar : test) {
            boolean main = runtime.contains(aar);
            // Each AAR unpacks to target/aars/ under its file name without ".aar", e.g.
            // foo-1.2.aar to aars/foo-1.2. No record is passed here, so these files keep META-INF
            // and are not deleted by the next run.
            Path dir = unpacked.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            unzip(Paths.get(aar), dir, null);
            Path into = target.resolve(main ? "classes" : "test-classes");
            Files.createDirectories(into);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { s.forEach(jars::add); }
            }
            for (Path jar : jars) unzip(jar, into, copied);
            // A test-only AAR stops here, so its resources and package never reach aapt.
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixIds(res);
                resDirs.add(res.toString());
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The first package attribute in the AAR manifest names a package that aapt must
                // also write an R class for.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // The list is written before aapt runs, so a failed aapt run still leaves it for cleanup
        // next time.
        Files.write(copiedList, copied);
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        Files.createDirectories(target.resolve("android"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", framework, "-J", r.toString(),
                "-F", target.resolve("android/resources.ap_").toString(), "-S", "src/main/res"));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        // The app's own package is removed because its R already comes from the main manifest.
        packages.remove("com.smart.android.ourstuccocolor");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        // A nonzero aapt exit code becomes the process's exit code, which fails the Maven step.
        if (rc != 0) System.exit(rc);
    }

    static List<String> readList(Path file) throws IOException {
        // A missing or blank list file gives an empty list; otherwise the text is split on the
        // platform path separator, ':' on Linux.
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    static void unzip(Path zip, Path into, List<String> record) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // When a record is kept, as for jar contents, META-INF entries are skipped so that
                // jar manifests and signatures stay out of the classes folders.
                if (e.isDirectory() || (record != null && e.getName().startsWith("META-INF/"))) continue;
                Path out = into.resolve(e.getName()).normalize();
                // After normalising, an entry whose name climbs out of the target folder, such as
                // ../x, is skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from the zip stream and overwrites any
                // file left by an earlier jar or run.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                if (record != null) record.add(out.toString());
            }
        }
    }

    // aapt v1 rejects the short <id name="x"/> form that some AARs use in their values.
    static void fixIds(Path res) throws IOException {
        // Only values* folders, e.g. values and values-zh, are scanned. A file is written back
        // only when its text changed, so untouched files keep their timestamps.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String s = Files.readString(f);
                        // This is a plain text swap: <id name="x"/> becomes <item type="id"
                        // name="x"/>. The pattern holds no regex metacharacters.
                        String t = s.replaceAll("<id name=", "<item type=\"id\" name=");
                        if (!t.equals(s)) Files.writeString(f, t);
                    }
                }
            }
        }
    }
}
