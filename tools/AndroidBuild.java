// The Android part of the Maven build, run as a single-file program by exec-maven-plugin:
// unpacks the AARs (classes into target/classes, resources rewritten for Debian's aapt 1),
// keeps the committed R.java ids through a generated public.xml, runs aapt into the apk that
// Robolectric reads, writes and compiles the libraries' R classes, and generates the ViewBinding
// classes of the layouts whose binding is not committed.
// Arguments: <project dir> <work dir> <classes dir> <framework-res.apk> <binding sources dir>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Turns the listed AARs and the app's resources into the classes, R classes, binding sources and
 * resource apk that the tests load. main runs the steps in a fixed order: unpacking fills the
 * classes dir and the static services map, which is written out only after every AAR has been
 * read. The framework stub and the generated public.xml feed aapt's include and source lists, and
 * the R.txt that aapt writes then supplies the values for each library's R class. The static path
 * fields are set once at the start of main and read by every helper, so no helper works before
 * main has set them.
 */
public class AndroidBuild {
    /**
     * Set from the arguments at the start of main; the helpers resolve their inputs and outputs
     * against these.
     */
    static Path project, work, classes, frameworkRes;
    /**
     * Maps a service file name to the contents of that file from every jar, each followed by a
     * newline so the last line of one jar does not join the first line of the next; TreeMap keeps
     * the write order sorted.
     */
    static final Map<String, StringBuilder> services = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]);
        work = Paths.get(args[1]);
        classes = Paths.get(args[2]);
        frameworkRes = Paths.get(args[3]);
        Path bindings = Paths.get(args[4]);
        Files.createDirectories(classes);
        // These work dirs are rebuilt from scratch so that files from an AAR dropped since the
        // last run do not linger; gen and the classes dir are not cleared here.
        deleteTree(work.resolve("aar-res"));
        deleteTree(work.resolve("lib-r"));
        deleteTree(work.resolve("public-res"));

        List<Path> aars = new ArrayList<>();
        // aars.txt holds paths joined by the platform path separator; blank pieces are skipped, so
        // an empty file yields no AARs.
        for (String p : read(work.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) aars.add(Paths.get(p));
        }
        // The android-all jar is used only by frameworkStub, to read the real ids of framework
        // names.
        Path androidAll = Paths.get(read(work.resolve("android-all.txt")).trim());

        // 1. Unpack each AAR.
        List<Path> resDirs = new ArrayList<>();
        // Keyed by the package in each AAR's manifest, so two AARs with the same package merge
        // their R.txt lines; TreeMap gives a stable source order.
        Map<String, List<String>> libSymbols = new TreeMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = work.resolve("aar-res").resolve(name);
            String manifest = null, rTxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Both classes.jar and any jar under libs/ are unpacked straight into the
                    // classes dir.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e));
                    } else if (n.startsWith("res/")) {
                        // Drops the 4-character "res/" prefix, e.g. res/layout/item.xml lands at
                        // aar-res/<name>/layout/item.xml.
                        Path out = resOut.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (n.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            // AARs without any res/ entries add no -S directory to the aapt call.
            if (Files.isDirectory(resOut)) {
                rewriteLibraryResources(resOut);
                resDirs.add(resOut);
            }
            // A library gets an R class only when it has both a manifest and a non-blank R.txt;
            // its package comes from the first package="..." attribute in the manifest.
            if (manifest != null && rTxt != null && !rTxt.isBlank()) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    libSymbols.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(Arrays.asList(rTxt.split("\n")));
                }
            }
        }
        // Written after every AAR is unpacked, so each service file holds the lines of all jars
        // rather than just the last one copied.
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path out = classes.resolve("META-INF/services").resolve(s.getKey());
            Files.createDirectories(out.getParent());
            Files.writeString(out, s.getValue());
        }

        // 2. The framework names that the libraries use and API 29's framework-res lacks.
        List<String> includes = new ArrayList<>(List.of("-I", frameworkRes.toString()));
        // frameworkStub returns null when the libraries use no name missing from framework-res,
        // and then only framework-res is included.
        Path stub = frameworkStub(resDirs, androidAll);
        if (stub != null) includes.addAll(List.of("-I", stub.toString()));

        // 3. The committed ids: public.xml and ids.xml from R.java.
        Path appRes = project.resolve("src/main/res");
        Path publicRes = work.resolve("public-res");
        // The generated dir is passed to aapt as its own -S directory, right after the app's res.
        writePublicXml(appRes, publicRes);

        // 4. aapt.
        Path gen = work.resolve("gen");
        Files.createDirectories(gen);
        // -m creates package dirs under gen, --auto-add-overlay lets later -S dirs add resources
        // the earlier ones lack, and --non-constant-id makes the generated id fields non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", project.resolve("src/main/AndroidManifest.xml").toString()));
        cmd.addAll(includes);
        // aapt gives precedence to the first match from left to right, so app resources win over
        // the pinned ids dir and both win over library resources; missing dirs are skipped.
        for (Path dir : Stream.concat(Stream.of(appRes, publicRes), resDirs.stream()).collect(Collectors.toList())) {
            if (Files.isDirectory(dir)) cmd.addAll(List.of("-S", dir.toString()));
        }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // --output-text-symbols writes the merged R.txt into the work dir, which compileLibraryR
        // reads next; -F is the apk named in the Robolectric config below.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        // run throws on a non-zero exit, so a failed aapt stops the build before any R class or
        // binding is written.
        run(cmd);

        // 5. The libraries' R classes, with the ids aapt gave.
        compileLibraryR(libSymbols, work.resolve("R.txt"));

        // 6. ViewBinding classes, as Android's build makes them.
        writeBindings(appRes.resolve("layout"), bindings);

        // 7. Where Robolectric finds the manifest and the apk.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths so the properties resolve wherever the tests are started from.
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + work.resolve("resources.ap_").toAbsolutePath() + "\n");
    }

    /**
     * Copies every entry of one jar into the classes dir, replacing existing files, so when two
     * jars share a path the one unpacked later wins.
     */
    static void unpackJar(InputStream in) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // module-info.class is skipped wherever it appears in the jar.
            if (e.isDirectory() || n.endsWith("module-info.class")) continue;
            if (n.startsWith("META-INF/services/")) {
                // substring(18) strips "META-INF/services/", leaving the service interface name as
                // the key.
                services.computeIfAbsent(n.substring(18), k -> new StringBuilder())
                        .append(new String(jar.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                continue;
            }
            // Other META-INF entries such as manifests and signatures are dropped, but
            // .kotlin_module files are kept.
            if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // On a ZipInputStream, Files.copy reads only up to the end of the current entry.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Library resources as aapt 1 accepts them.
    static void rewriteLibraryResources(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // A first pass over all values* files collects macros, so a macro defined in one file can
        // be used in any other; for a repeated name the last one read wins.
        Map<String, String> macros = new HashMap<>();
        // The trailing whitespace is part of the match, so removing a definition leaves no blank
        // line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = macro.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = read(f), orig = text;
            String dir = f.getParent().getFileName().toString();
            if (dir.startsWith("values")) {
                text = macro.matcher(text).replaceAll("");
                // Both <id name="x"/> and the empty <id name="x"></id> form become <item type="id"
                // name="x"/>.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Declarations of android: attributes lose any format, e.g. <attr
                // name="android:textSize" format="dimension"> becomes <attr
                // name="android:textSize">.
                text = Pattern.compile("<attr ([^>]*name=\"android:[^\"]+\"[^>]*)>").matcher(text)
                        .replaceAll(r -> "<attr " + Matcher.quoteReplacement(r.group(1).replaceAll("\\s*format=\"[^\"]*\"", "")) + ">");
                // A percentage dimen such as 50% becomes an item of type dimen with format
                // fraction.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values files every @id/ reference becomes @+id/, so the id is declared
                // where it is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // Up to five passes expand macros whose values name other macros; an unknown macro is
            // left as written, so the loop ends after five passes at most.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                text = m.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
            }
            // Only files whose text changed are written back.
            if (!text.equals(orig)) Files.writeString(f, text);
        }
    }

    // A tiny apk of package android with the newer framework names the libraries use, ids from android-all.
    static Path frameworkStub(List<Path> resDirs, Path androidAll) throws Exception {
        // have holds type/name of every resource in framework-res, read from the "spec resource"
        // lines of aapt's dump.
        Set<String> have = new HashSet<>();
        Matcher spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\w+)")
                .matcher(String.join("\n", runOut(List.of("aapt", "dump", "resources", frameworkRes.toString()))));
        while (spec.find()) have.add(spec.group(1) + "/" + spec.group(2));
        Set<String> want = new TreeSet<>();
        // Attribute names are taken from name="android:x", from ?android:x and ?android:attr/x
        // references, and from android:x= attributes on tags.
        Pattern[] attrs = {Pattern.compile("name=\"android:(\\w+)\""), Pattern.compile("\\?android:(?:attr/)?(\\w+)"),
                Pattern.compile("\\sandroid:(\\w+)=")};
        Pattern refs = Pattern.compile("@android:(\\w+)/(\\w+)");
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String text = read(f);
                    for (Pattern p : attrs) {
                        Matcher m = p.matcher(text);
                        while (m.find()) want.add("attr/" + m.group(1));
                    }
                    Matcher m = refs.matcher(text);
                    while (m.find()) want.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        // What remains is only what the libraries use and framework-res lacks.
        want.removeAll(have);
        want.remove("attr/attr");
        if (want.isEmpty()) return null;
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // The null parent makes the loader read android.R only from the android-all jar, not from
        // the build's own classpath.
        try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[]{androidAll.toUri().toURL()}, null)) {
            for (String w : want) {
                String type = w.substring(0, w.indexOf('/')), name = w.substring(w.indexOf('/') + 1);
                int id;
                try {
                    // The field value of android.R$<type>.<name> is the platform id, so the stub
                    // gives each name the id it has on a device.
                    id = Class.forName("android.R$" + type, false, loader).getField(name).getInt(null);
                } catch (ReflectiveOperationException e) {
                    // A name absent from android-all is reported and left out of the stub.
                    System.err.println("framework stub: no android.R." + type + "." + name);
                    continue;
                }
                // Each entry gets a placeholder value; attrs get a wide format so any use of them
                // passes aapt's checks.
                if (type.equals("attr")) values.append("<attr name=\"").append(name).append("\" format=\"reference|color|float|dimension|integer|boolean|string\"/>\n");
                else if (type.equals("color")) values.append("<color name=\"").append(name).append("\">#ff000000</color>\n");
                else if (type.equals("dimen")) values.append("<dimen name=\"").append(name).append("\">0dp</dimen>\n");
                else values.append("<item type=\"").append(type).append("\" name=\"").append(name).append("\">0</item>\n");
                // Pins the name to the platform id, e.g. an id of 0x0101000f is written as
                // id="0x0101000f".
                pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
            }
        }
        Path dir = work.resolve("framework-stub");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        // The package is android so that @android: references in library resources resolve against
        // the stub.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("framework-stub.apk");
        // -x makes aapt assign framework-style ids instead of application ones, which the pinned
        // public ids need.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    // public.xml (and ids.xml) for every resource in res/ that the committed R.java names.
    static void writePublicXml(Path appRes, Path out) throws IOException {
        Map<String, Integer> committed = new HashMap<>();
        String type = null;
        // Reads the committed R.java line by line; type tracks the current nested class, and only
        // fields with a decimal literal value are matched.
        for (String line : read(project.resolve("src/main/java/com/callavia/android/R.java")).split("\n")) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = Pattern.compile("static int (\\w+) = (\\d+);").matcher(line);
            // Keys look like "layout/activity_main" mapped to the committed decimal id.
            if (f.find()) committed.put(type + "/" + f.group(1), Integer.parseInt(f.group(2)));
        }
        Set<String> present = new TreeSet<>(), declaredIds = new HashSet<>();
        if (Files.isDirectory(appRes)) {
            try (Stream<Path> s = Files.walk(appRes)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // folder is the directory name before the first '-', e.g. values-night becomes
                    // values and drawable-hdpi becomes drawable.
                    String dir = f.getParent().getFileName().toString(), folder = dir.split("-")[0];
                    // Non-XML files such as images give empty text, so they count only by file
                    // name.
                    String text = f.toString().endsWith(".xml") ? read(f) : "";
                    if (folder.equals("values")) {
                        // All three array tags map to the single array type.
                        Matcher m = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|style|bool|integer|plurals|attr)\\s+name=\"([^\"]+)\"").matcher(text);
                        while (m.find()) present.add((m.group(1).endsWith("array") ? "array" : m.group(1)) + "/" + m.group(2));
                        // Matches only items whose type attribute comes before name.
                        m = Pattern.compile("<item\\s+type=\"(\\w+)\"\\s+name=\"([^\"]+)\"").matcher(text);
                        while (m.find()) {
                            present.add(m.group(1) + "/" + m.group(2));
                            if (m.group(1).equals("id")) declaredIds.add(m.group(2));
                        }
                    } else {
                        // The name is the file name without extension or a .9 suffix, e.g.
                        // drawable-hdpi/button.9.png gives drawable/button.
                        present.add(folder + "/" + f.getFileName().toString().replaceAll("(\\.9)?\\.\\w+$", ""));
                    }
                    // An @+id in any XML file, values or not, adds that id.
                    Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(text);
                    while (m.find()) present.add("id/" + m.group(1));
                }
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
        for (String r : present) {
            String t = r.substring(0, r.indexOf('/')), name = r.substring(r.indexOf('/') + 1);
            // R field names use '_' where resource names use '.', so a style Theme.App is looked
            // up as style/Theme_App.
            Integer id = committed.get(t + "/" + name.replace('.', '_'));
            if (id == null) {
                // A resource with no committed id is only reported; aapt then gives it an id of
                // its own.
                System.err.println("res: " + r + " has no id in R.java");
                continue;
            }
            pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, name, id));
            // Ids seen only through @+id are also declared in ids.xml so their public entry has a
            // definition; ids already declared as items are skipped.
            if (t.equals("id") && !declaredIds.contains(name)) ids.append("<item type=\"id\" name=\"").append(name).append("\"/>\n");
        }
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/public.xml"), pub + "</resources>\n");
        Files.writeString(out.resolve("values/ids.xml"), ids + "</resources>\n");
    }

    static void compileLibraryR(Map<String, List<String>> libSymbols, Path merged) throws IOException {
        // R.txt lines such as "int attr foo 0x7f010000" become key "attr foo" and value "int
        // 0x7f010000"; the limit of 4 keeps a styleable's brace list whole.
        Map<String, String> values = new HashMap<>();
        for (String line : read(merged).split("\n")) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            // The app's own package is skipped, since its R class is committed source.
            if (lib.getKey().equals("com.callavia.android")) continue;
            Map<String, Set<String>> byType = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] p = line.trim().split(" ", 4);
                // Blank or short lines are skipped.
                if (p.length < 3) continue;
                String v = values.get(p[1] + " " + p[2]);
                // A library symbol that is not in the merged R.txt gets no field.
                if (v == null) continue;
                String[] tv = v.split(" ", 2);
                // The TreeSet sorts the fields and drops duplicates from AARs that share a
                // package.
                byType.computeIfAbsent(p[1], k -> new TreeSet<>())
                        .add("public static " + tv[0] + " " + p[2] + " = " + tv[1] + ";");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> t : byType.entrySet()) {
                src.append("public static final class ").append(t.getKey()).append(" {\n");
                for (String f : t.getValue()) src.append(f).append('\n');
                src.append("}\n");
            }
            Path file = work.resolve("lib-r").resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src + "}\n");
            sources.add(file.toFile());
        }
        // Compiler messages go to standard error because no writer is passed.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-proc:none"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            // A failed compile stops the build.
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }
    }

    static void writeBindings(Path layouts, Path out) throws Exception {
        // The output is cleared so bindings of deleted layouts, or of layouts whose binding is now
        // committed, do not remain.
        deleteTree(out);
        if (!Files.isDirectory(layouts)) return;
        Path committed = project.resolve("src/main/java/com/callavia/android/databinding");
        Path dir = out.resolve("com/callavia/android/databinding");
        Files.createDirectories(dir);
        // Namespace awareness is needed for the getAttributeNS lookups of tools and android
        // attributes.
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try (Stream<Path> s = Files.list(layouts)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
                String layout = f.getFileName().toString().replace(".xml", "");
                // e.g. activity_main becomes ActivityMainBinding.
                String cls = camel(layout, true) + "Binding";
                // A layout whose binding class is already committed keeps that class.
                if (Files.exists(committed.resolve(cls + ".java"))) continue;
                org.w3c.dom.Element root = dbf.newDocumentBuilder().parse(f.toFile()).getDocumentElement();
                // tools:viewBindingIgnore="true" on the root element skips the layout.
                if ("true".equals(root.getAttributeNS("http://schemas.android.com/tools", "viewBindingIgnore"))) continue;
                Files.writeString(dir.resolve(cls + ".java"), binding(layout, cls, root));
            }
        }
    }

    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    static String binding(String layout, String cls, org.w3c.dom.Element root) {
        // A merge root is no view of its own, so the binding's root is typed as a plain View, the
        // parent it was merged into.
        boolean merge = root.getTagName().equals("merge");
        String rootType = merge ? "View" : viewType(root);
        // A fifth element is "root" when the view is the layout's root element, otherwise null.
        List<String[]> views = new ArrayList<>(); // field, type, id, included binding or null
        collect(root, views, true);
        StringBuilder b = new StringBuilder("// Generated by the build from res/layout/" + layout + ".xml.\npackage com.callavia.android.databinding;\n\n"
                + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                + "import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport androidx.viewbinding.ViewBinding;\n"
                + "import androidx.viewbinding.ViewBindings;\nimport com.callavia.android.R;\n\n"
                + "public final class " + cls + " implements ViewBinding {\n  @NonNull\n  private final " + rootType + " rootView;\n");
        for (String[] v : views) b.append("\n  @NonNull\n  public final ").append(v[1]).append(' ').append(v[0]).append(";\n");
        b.append("\n  private ").append(cls).append("(@NonNull ").append(rootType).append(" rootView");
        for (String[] v : views) b.append(", @NonNull ").append(v[1]).append(' ').append(v[0]);
        b.append(") {\n    this.rootView = rootView;\n");
        for (String[] v : views) b.append("    this.").append(v[0]).append(" = ").append(v[0]).append(";\n");
        b.append("  }\n\n  @Override\n  @NonNull\n  public ").append(rootType).append(" getRoot() {\n    return rootView;\n  }\n\n");
        // A merge layout inflates into a required parent and binds that parent.
        if (merge) {
            b.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n")
                    .append("    inflater.inflate(R.layout.").append(layout).append(", parent);\n    return bind(parent);\n  }\n\n");
        } else {
            // Other layouts inflate without attaching and add the view themselves only when
            // attachToParent is true.
            b.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n")
                    .append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n")
                    .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                    .append("    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n");
        }
        // True when there are no id'd views, or only the root has an id; bind then just casts
        // rootView and does no lookups.
        if (views.stream().allMatch(v -> v[4] != null)) {
            b.append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n    return new ").append(cls)
                    .append("((").append(rootType).append(") rootView");
            for (String[] v : views) b.append(", (").append(v[1]).append(") rootView");
            return b.append(");\n  }\n}\n").toString();
        }
        // Each failed lookup breaks out of the labelled block with id still set, so the code after
        // it can name the missing view.
        b.append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n    int id;\n    missingId: {\n");
        for (String[] v : views) {
            // An include is found as a child view and then bound through the included layout's
            // binding class.
            if (v[3] != null) {
                b.append("      id = R.id.").append(v[2]).append(";\n      View ").append(v[0]).append("View = ViewBindings.findChildViewById(rootView, id);\n")
                        .append("      if (").append(v[0]).append("View == null) {\n        break missingId;\n      }\n")
                        .append("      ").append(v[1]).append(' ').append(v[0]).append(" = ").append(v[1]).append(".bind(").append(v[0]).append("View);\n\n");
            } else if (v[4] != null) {
                // The id'd root element is rootView itself, so it is cast rather than looked up.
                b.append("      ").append(v[1]).append(' ').append(v[0]).append(" = (").append(v[1]).append(") rootView;\n\n");
            } else {
                // A plain view is looked up by id and typed by findChildViewById.
                b.append("      id = R.id.").append(v[2]).append(";\n      ").append(v[1]).append(' ').append(v[0])
                        .append(" = ViewBindings.findChildViewById(rootView, id);\n      if (").append(v[0]).append(" == null) {\n        break missingId;\n      }\n\n");
            }
        }
        b.append("      return new ").append(cls).append("((").append(rootType).append(") rootView");
        for (String[] v : views) b.append(", ").append(v[0]);
        // getResourceName turns the id into its resource name for the exception message.
        b.append(");\n    }\n    String missingId = rootView.getResources().getResourceName(id);\n")
                .append("    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n  }\n}\n");
        return b.toString();
    }

    static void collect(org.w3c.dom.Element e, List<String[]> views, boolean isRoot) {
        // Strips @+id/ or @id/; an element without an id gives the empty string and no field.
        String id = e.getAttributeNS(ANDROID, "id").replaceAll("^@\\+?id/", "");
        // Fragments get no field even when they have an id.
        if (!id.isEmpty() && !e.getTagName().equals("fragment")) {
            // An include is typed by the included layout's binding, e.g.
            // layout="@layout/toolbar_main" gives ToolbarMainBinding.
            String include = e.getTagName().equals("include") ? camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding" : null;
            views.add(new String[]{camel(id, false), include != null ? include : viewType(e), id, include, isRoot ? "root" : null});
        }
        // Children are walked depth-first in document order, so fields and constructor parameters
        // follow the XML order.
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element) collect((org.w3c.dom.Element) n, views, false);
        }
    }

    static String viewType(org.w3c.dom.Element e) {
        // A <view> tag takes its type from the class attribute.
        String tag = e.getTagName().equals("view") ? e.getAttribute("class") : e.getTagName();
        // A name with a dot is taken as fully qualified and kept as written.
        if (tag.contains(".")) return tag;
        if (List.of("View", "ViewStub", "SurfaceView", "TextureView", "ViewGroup").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        // Any other short name is taken as a widget, e.g. TextView becomes
        // android.widget.TextView.
        return "android.widget." + tag;
    }

    /**
     * Drops each underscore and upper-cases the character after it; the first character is
     * upper-cased only when upper is true, e.g. item_row gives itemRow or ItemRow.
     */
    static String camel(String name, boolean upper) {
        StringBuilder out = new StringBuilder();
        boolean up = upper;
        for (char c : name.toCharArray()) {
            if (c == '_') { up = true; continue; }
            out.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return out.toString();
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO lets the tool's output appear in the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The message names only the first two words of the command, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static List<String> runOut(List<String> cmd) throws Exception {
        // Standard error is merged into the captured lines.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waiting, so the process cannot block on a full pipe.
        List<String> out = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
        p.waitFor();
        return out;
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /**
     * Does nothing when the directory does not exist.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
