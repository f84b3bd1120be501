/*
 * Turns the dependency archives into unpacked classes and one aapt run whose generated R sources
 * still have the fields library code expects. main first fills fwAttrs from aapt's dump of the
 * framework resources. values then uses that set while rewriting each compile AAR's values XML,
 * and records every attribute it strips in dropped. Only after aapt has written the R.java files
 * does restoreFields read dropped to put those constants back, so this order must hold. unzip and
 * run are shared helpers for extracting jars and launching aapt; run stops the build on a nonzero
 * exit.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step, run by Maven before compiling (pom.xml; ../shared/BUILD.md has the why). Unzips the
 * classes of the AARs and jars that dependency:copy put in target/aar/{compile,provided,test} into
 * target/classes or target/test-classes, readies the compile AARs' resources for Debian's aapt v1
 * (framework API 29), runs aapt (library R classes to target/generated-sources/aapt, resources to
 * target/android/resources.ap_) and writes Robolectric's test_config.properties.
 */
public class AndroidPrep {
    /**
     * Absolute, so the paths handed to aapt and written into test_config.properties do not depend
     * on the directory they are later read from.
     */
    static final Path T = Path.of("target").toAbsolutePath();
    static final String FW = "/usr/share/android-framework-res/framework-res.apk", APP = "net.zenmelor.stock";
    /**
     * (?s) lets .*? span newlines, and the lazy match ends at the first closing tag, so each
     * styleable block is matched on its own.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable name=\"(\\w+)\">.*?</declare-styleable>");
    /**
     * The leading whitespace is part of the match, so removing a match also removes its
     * indentation.
     */
    static final Pattern ATTR = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"[^>]*/>");
    static Set<String> fwAttrs = new HashSet<>();
    /** Styleable and framework attribute dropped from it, whose R field comes back afterwards. */
    static Set<List<String>> dropped = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Every android:attr/name in the framework dump counts as a known attribute; this set must
        // be full before values() runs.
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(run(true, "aapt", "dump", "resources", FW));
        while (m.find()) fwAttrs.add(m.group(1));
        Path res = T.resolve("aar-res"), gen = T.resolve("generated-sources/aapt");
        // Output from an earlier run with other dependencies is cleared so that none of it reaches
        // aapt.
        delete(res);
        delete(gen);
        Files.createDirectories(gen);
        Files.createDirectories(T.resolve("android"));
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FW, "-S", "src/main/res"));
        Set<String> pkgs = new TreeSet<>();
        for (String scope : List.of("compile", "provided", "test")) {
            // Provided jars also go to classes; only the test scope goes to test-classes.
            Path classes = T.resolve(scope.equals("test") ? "test-classes" : "classes");
            // Archives are extracted in turn, and a later class file replaces an earlier one with
            // the same name in the same directory.
            for (File f : T.resolve("aar/" + scope).toFile().listFiles()) {
                if (f.getName().endsWith(".jar")) {
                    unzip(new FileInputStream(f), classes);
                    continue;
                }
                Path dir = res.resolve(f.getName());
                try (ZipFile z = new ZipFile(f)) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        // && binds tighter than ||, so this takes the top-level classes.jar and
                        // any jar under libs/.
                        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                            unzip(z.getInputStream(e), classes);
                        } else if (scope.equals("compile") && n.startsWith("res/") && !e.isDirectory()) {
                            String folder = n.split("/")[1];
                            Matcher v = Pattern.compile("-v(\\d+)$").matcher(folder);
                            // For example, values-v31 ends in -v31 and 31 > 29, so it is skipped,
                            // while values-v29 and values-night are kept.
                            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                            byte[] b = z.getInputStream(e).readAllBytes();
                            if (folder.startsWith("values")) b = values(new String(b, "UTF-8")).getBytes("UTF-8");
                            Path p = dir.resolve(n);
                            Files.createDirectories(p.getParent());
                            Files.write(p, b);
                        } else if (scope.equals("compile") && n.equals("AndroidManifest.xml")) {
                            Matcher p = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                            // The app's own package is left out because its R is not generated;
                            // the TreeSet sorts the names and removes duplicates.
                            if (p.find() && !p.group(1).equals(APP)) pkgs.add(p.group(1));
                        }
                    }
                }
                // Each AAR's res is added as another -S, and --auto-add-overlay lets it add
                // resources that are absent from src/main/res.
                if (Files.isDirectory(dir.resolve("res"))) aapt.addAll(List.of("-S", dir.resolve("res").toString()));
            }
        }
        aapt.addAll(List.of("--extra-packages", String.join(":", pkgs), "-J", gen.toString(),
                "-F", T.resolve("android/resources.ap_").toString(), "--output-text-symbols", T.resolve("android").toString()));
        run(false, aapt.toArray(new String[0]));
        // The app's own R.java is hand-written in src/main/java.
        Files.delete(gen.resolve(APP.replace('.', '/') + "/R.java"));
        // dropped is complete by now because values() ran for every compile AAR before aapt.
        for (String pkg : pkgs) restoreFields(gen.resolve(pkg.replace('.', '/') + "/R.java"));
        Path config = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + T.resolve("android/resources.ap_") + "\nandroid_custom_package=" + APP + "\n");
    }

    /** aapt v1 reads neither aapt2's {@code <id name=…/>} nor framework attributes newer than API 29. */
    static String values(String xml) {
        // Turns <id name="x"/> into <item type="id" name="x"/>, and a closing </id> into </item>.
        xml = xml.replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
        StringBuilder out = new StringBuilder();
        Matcher s = STYLEABLE.matcher(xml);
        while (s.find()) {
            StringBuilder block = new StringBuilder();
            Matcher a = ATTR.matcher(s.group());
            while (a.find()) {
                boolean known = fwAttrs.contains(a.group(1));
                // Keyed by styleable and attribute, so the same drop found in several AARs is
                // recorded once.
                if (!known) dropped.add(List.of(s.group(1), a.group(1)));
                // $0 keeps a known attr unchanged; the empty replacement deletes an unknown one.
                a.appendReplacement(block, known ? "$0" : "");
            }
            a.appendTail(block);
            // quoteReplacement stops $ or \ in the rebuilt block from being read as group
            // references.
            s.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        // Text outside styleable blocks is copied unchanged.
        return s.appendTail(out).toString();
    }

    /** Library code still reads Styleable_android_attr: it gets the index of the same-named app attribute, else 0. */
    static void restoreFields(Path r) throws IOException {
        if (!Files.exists(r)) return;
        String src = Files.readString(r);
        for (List<String> d : dropped) {
            String array = "public static final int[] " + d.get(0) + " = {";
            // Skipped when this R.java does not declare the styleable's array.
            if (!src.contains(array)) continue;
            Matcher same = Pattern.compile("int " + d.get(0) + "_" + d.get(1) + " = (\\d+);").matcher(src);
            // For example, with dropped (Foo, bar) and "int Foo_bar = 3;" in the file, "public
            // static final int Foo_android_bar = 3;" goes in just before Foo's array; without
            // Foo_bar the value is 0.
            String field = "public static final int " + d.get(0) + "_android_" + d.get(1) + " = " + (same.find() ? same.group(1) : "0") + ";\n";
            src = src.replace(array, field + array);
        }
        Files.writeString(r, src);
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // module-info and multi-release variants under META-INF/versions are skipped.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                Path p = to.resolve(n);
                Files.createDirectories(p.getParent());
                // Service files of several libraries share names: append (ServiceLoader ignores repeats).
                if (n.startsWith("META-INF/services/")) {
                    // The trailing newline keeps the last line of one library's file from running
                    // into the first line of the next.
                    Files.write(p, (new String(z.readAllBytes(), "UTF-8") + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else {
                    Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String run(boolean capture, String... cmd) throws Exception {
        // stderr always goes to the console; stdout is captured only when capture is true,
        // otherwise it is inherited and "" is returned.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        if (!capture) pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();
        // Output is read fully before waitFor so the child cannot block on a full pipe.
        String out = capture ? new String(p.getInputStream().readAllBytes(), "UTF-8") : "";
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
        return out;
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var w = Files.walk(p)) {
            // Reverse order puts children before their parent directory, so each directory is
            // already empty when it is deleted.
            for (Path f : w.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
