// Build step run by the pom (generate-sources): puts the AndroidX / Material AAR classes on the class
// path, rewrites their res/ copies so Debian's aapt (1) takes them, builds a small "android" shim package
// for framework symbols newer than framework-res.apk, then runs aapt over the app's and libraries' res.
// Arguments: project dir, build dir, android-all jar.
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class Resources {
    /**
     * The platform resource package on the build host. It is passed to aapt with -I and dumped by
     * shim to learn which android symbols it already holds.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Namespace of inline aapt:attr elements; rewrite looks for it in a file's text before parsing
     * the file.
     */
    static final String AAPT_NS = "http://schemas.android.com/aapt";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        Path libs = target.resolve("libres"), gen = target.resolve("generated-sources/r");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Unpacking and rewriting happen only when libres is missing. Later runs reuse the already
        // rewritten copies, since rewrite edits them in place.
        boolean fresh = !Files.exists(libs);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            // Sorted because directory-stream order is unspecified; this fixes the order of the -S
            // dirs and of the package list.
            for (Path aar : sorted(aars)) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = libs.resolve(name);
                if (fresh) unpack(aar, dir, target.resolve("classes"));
                // The first package attribute of each library manifest, deduplicated. The list
                // goes to --extra-packages so aapt also writes an R class for each library
                // package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                // Libraries with no res/ add only classes.
                if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            }
        }
        // The ids directory is written on the fresh run and added to the -S list on every run.
        if (fresh) rewrite(resDirs, libs.resolve("_ids/res"));
        resDirs.add(libs.resolve("_ids/res"));
        // Built once and reused while shim.apk exists.
        Path shim = shim(target.resolve("shim"), args[2]);

        // Cleared first, so R files of libraries no longer present do not remain.
        deleteTree(gen);
        Files.createDirectories(gen);
        // aapt gives the first -S dir precedence, so the app's own res overrides the libraries'.
        // --auto-add-overlay lets later dirs add resources the app lacks; -m with -J writes R.java
        // files in package folders, and -F writes the packaged resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        // Both framework-res.apk and the shim are included for reference only, so android:
        // references resolve against either.
        cmd.addAll(List.of("-I", FRAMEWORK, "-I", shim.toString(), "-J", gen.toString(),
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        run(cmd);
        // The given R.java stays the one compiled: check aapt's ids against it, then drop aapt's copy.
        Path appR = gen.resolve("com/ixdeza/notepad/R.java");
        // The comparison runs before the delete, so a mismatch fails the build with aapt's file
        // still in place.
        compareIds(read(project.resolve("src/main/java/com/ixdeza/notepad/R.java")), read(appR));
        Files.delete(appR);
    }

    static List<Path> sorted(Iterable<Path> paths) {
        List<Path> list = new ArrayList<>();
        paths.forEach(list::add);
        Collections.sort(list);
        return list;
    }

    static String read(Path p) throws IOException { return Files.readString(p); }

    /**
     * Files.walk lists parents before children; sorting in reverse puts deeper paths first, so
     * each directory is already empty when it is deleted.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends the tool's output to the build log. A non-zero exit throws, naming the
        // tool and its subcommand.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    /** Unzips an AAR into dir and its classes.jar and libs/*.jar into classes. */
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                if (e.getName().endsWith(".jar")) unjar(out, classes);
            }
        }
    }

    static void unjar(Path jar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // META-INF entries are not copied, so only classes and other resources reach the
                // class path.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /** The rewrites aapt 1 needs in the libraries' resources (see README.md). */
    static void rewrite(List<Path> resDirs, Path idsDir) throws Exception {
        // All XML files of all library res dirs, collected first so macros can be gathered from
        // every file before any file is rewritten.
        List<Path> xmls = new ArrayList<>();
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
            }
        }
        Map<String, String> macros = new HashMap<>();
        // A macro definition plus the whitespace after it, so removing it leaves no blank line.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path p : xmls) {
            // Values are trimmed, and a later file's definition of the same name replaces an
            // earlier one.
            Matcher m = macro.matcher(read(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        // referenced is a TreeSet, so ids.xml lists names in sorted order.
        Set<String> declared = new HashSet<>(), referenced = new TreeSet<>();
        // Matches an id item with type before name, or with name first and type second.
        Pattern declaredId = Pattern.compile("<item [^>]*type=\"id\"[^>]*name=\"(\\w+)\"|<item name=\"(\\w+)\" type=\"id\"");
        for (Path p : xmls) {
            String s = read(p), t = s;
            // Short <id name="x"/> elements become <item type="id" name="x"/>.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = macro.matcher(t).replaceAll("");
            // Each @macro/name reference is replaced by the macro's text; with foo defined as
            // @dimen/bar, "@macro/foo" becomes "@dimen/bar".
            for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey(), e.getValue());
            // Drops format from <attr> elements that name an android: attribute, whether format
            // comes before or after the name.
            t = t.replaceAll("(<attr) format=\"[^\"]*\" (name=\"android:[^\"]+\")", "$1 $2")
                 .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
            // A dimen whose value ends in % becomes an item of type dimen with the same text.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // A file is written only when something changed.
            if (!t.equals(s)) Files.writeString(p, t);
            // Declared and referenced ids are read from the rewritten text; only a quoted "@id/x"
            // counts as a reference, not "@+id/x".
            Matcher m = declaredId.matcher(t);
            while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
            m = Pattern.compile("\"@id/(\\w+)\"").matcher(t);
            while (m.find()) referenced.add(m.group(1));
            // Files still holding the aapt namespace are parsed again from disk, which already has
            // this pass's text rewrites.
            if (t.contains(AAPT_NS)) inlineAaptAttrs(p);
        }
        StringBuilder ids = new StringBuilder("<resources>\n");
        // Every id that is referenced but not declared gets an item; with none, ids.xml is an
        // empty resources element.
        for (String id : referenced) if (!declared.contains(id)) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(idsDir.resolve("values"));
        Files.writeString(idsDir.resolve("values/ids.xml"), ids.append("</resources>\n"));
    }

    /** Moves each inline aapt:attr child into its own resource file and references it from the parent. */
    static void inlineAaptAttrs(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find aapt:attr.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(file.toFile());
        NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        // For example "ic_x.xml" becomes "ic_x", the prefix of the extracted files.
        String base = file.getFileName().toString().replace(".xml", "");
        // The res dir is the parent of the type folder; res/drawable/ic_x.xml gives res.
        Path res = file.getParent().getParent();
        // The list is live, so removing an element would shift later indexes. Walking backwards
        // also handles a nested aapt:attr, which comes later in document order, before its outer
        // one is copied.
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Element attr = (Element) list.item(i);
            String name = attr.getAttribute("name");
            Element child = null;
            // The last element child is the one extracted.
            for (Node n = attr.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) child = (Element) n;
            // The resource type comes from the attribute name's ending: "...animation" goes to
            // animator, "...interpolator" to interpolator, anything else to drawable.
            String type = name.endsWith("animation") ? "animator" : name.endsWith("interpolator") ? "interpolator" : "drawable";
            // The entry at index 1 of ic_x.xml, for example, becomes drawable/ic_x__1.xml.
            String file2 = base + "__" + i;
            Document inner = f.newDocumentBuilder().newDocument();
            Element root = (Element) inner.importNode(child, true);
            // The new root declares the android namespace itself, so the extracted file parses on
            // its own.
            root.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            inner.appendChild(root);
            Files.createDirectories(res.resolve(type));
            write(inner, res.resolve(type + "/" + file2 + ".xml"));
            Element parent = (Element) attr.getParentNode();
            parent.removeChild(attr);
            // name is the qualified attribute name, such as android:drawable, set on the parent as
            // a reference to the new file.
            parent.setAttributeNS("http://schemas.android.com/apk/res/android", name, "@" + type + "/" + file2);
        }
        write(doc, file);
    }

    static void write(Document doc, Path out) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // An identity Transformer, which writes the DOM unchanged.
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /** An "android" package that declares the public android.R symbols framework-res.apk lacks, at their ids. */
    static Path shim(Path dir, String androidAll) throws Exception {
        Path apk = dir.resolve("shim.apk");
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // Error output is merged into the read stream so one reader drains both. The "type/name"
        // of each android: resource line is recorded.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
            Matcher m = Pattern.compile("resource 0x[0-9a-f]{8} android:(\\w+/[\\w.]+):").matcher("");
            for (String line; (line = r.readLine()) != null; ) if (m.reset(line).find()) known.add(m.group(1));
        }
        dump.waitFor();
        // One placeholder declaration per type; only names and ids matter. The keys also decide
        // which android.R inner classes are scanned.
        Map<String, String> decl = Map.of("attr", "<attr name=\"%s\" format=\"%s\"/>", "color", "<color name=\"%s\">#000000</color>",
                "dimen", "<dimen name=\"%s\">0dp</dimen>", "string", "<string name=\"%s\"></string>",
                "id", "<item type=\"id\" name=\"%s\"/>", "integer", "<integer name=\"%s\">0</integer>",
                "bool", "<bool name=\"%s\">false</bool>", "drawable", "<drawable name=\"%s\">#000000</drawable>",
                "style", "<style name=\"%s\"/>");
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent makes android.R load from the android-all jar alone, not from the build's
        // class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (String type : decl.keySet()) {
                for (Field field : loader.loadClass("android.R$" + type).getFields()) {
                    // Public static int fields; getInt(null) reads their value.
                    int id = field.getInt(null);
                    // Style fields use _ where resource names have a dot, so Theme_Material
                    // becomes Theme.Material.
                    String name = type.equals("style") ? field.getName().replace('_', '.') : field.getName();
                    // A field is skipped when framework-res.apk already has the symbol or its type
                    // byte (bits 16–23) is 0x20 or more; 0x01010000 has type byte 0x01 and is
                    // kept.
                    if (known.contains(type + "/" + name) || ((id >> 16) & 0xff) >= 0x20) continue;
                    // Only the attr template has a second %s; for other types String.format
                    // ignores the extra argument. lStar gets format float, and every other attr
                    // gets the broad union.
                    values.append(String.format(decl.get(type), name, name.equals("lStar") ? "float"
                            : "reference|string|integer|boolean|color|float|dimension|fraction")).append('\n');
                    // Each symbol is pinned to android.R's own id, written as eight hex digits.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                }
            }
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n"));
        // The package name is android, so the shim's symbols answer android: references.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        run(List.of("aapt", "package", "-x", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Fails when an id that aapt gave differs from the given R.java's; lists given entries with no resource. */
    static void compareIds(String given, String generated) {
        // ours holds aapt's ids, and every entry of the given R.java is checked against them.
        Map<String, Long> ours = ids(generated);
        List<String> missing = new ArrayList<>(), wrong = new ArrayList<>();
        ids(given).forEach((k, v) -> {
            if (!ours.containsKey(k)) missing.add(k);
            else if (!ours.get(k).equals(v)) wrong.add(k);
        });
        // An entry with no resource is only reported. A differing id fails the build, for example
        // a given id.toolbar of 0x7f080010 when aapt's is 0x7f080011.
        if (!missing.isEmpty()) System.out.println("R.java entries with no resource: " + missing);
        if (!wrong.isEmpty()) throw new IllegalStateException("ids differ from the given R.java: " + wrong);
    }

    static Map<String, Long> ids(String java) {
        Map<String, Long> map = new TreeMap<>();
        String cls = "";
        // Matches run in source order: a class header sets the current class, and each following
        // int field is stored as class.field. "int[]" arrays don't match, because a name must
        // follow "int ".
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+) ?= ?(0x[0-9a-fA-F]+|\\d+);").matcher(java);
        while (m.find()) {
            // Long.decode takes both 0x-prefixed hex and decimal values.
            if (m.group(1) != null) cls = m.group(1);
            else map.put(cls + "." + m.group(2), Long.decode(m.group(3)));
        }
        return map;
    }
}
