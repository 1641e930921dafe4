/*
 * Checks that ApkToPXml, given an APK packed by aapt, writes public.txt, public.xml and ids.xml
 * listing the APK's resources. The class setup packs one APK with a string, a color and two ids,
 * runs main once into the shared out folder, and the first three tests only read those files
 * through lines. The other two tests each pack or run aapt themselves: one expects a failure on an
 * APK with no resources, the other checks that aaptPath names a runnable aapt.
 */
package stableId.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkToPXmlTest {

    /**
     * As a class rule the folder exists before run and is deleted only after every test has
     * finished.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by run and read by lines, so the file tests depend on run having completed.
     */
    private static File out;

    /** Packs an APK of package com.example.demo with aapt, from the given values file or none. */
    private static String makeApk(String name, String values) throws Exception {
        File dir = tmp.newFolder(name);
        File manifest = new File(dir, "AndroidManifest.xml");
        write(manifest, "<manifest package=\"com.example.demo\"/>");
        File apk = new File(dir, name + ".apk");
        // Needs aapt on the PATH, and the single call writes the APK straight to the -F path.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-M",
                manifest.getPath(), "-F", apk.getPath()));
        if (values != null) {
            File res = new File(dir, "res/values");
            res.mkdirs();
            write(new File(res, "values.xml"), "<resources>" + values + "</resources>");
            // The parent of res/values is the res root, the folder that holds the type subfolders
            // aapt expects after -S.
            cmd.addAll(Arrays.asList("-S", res.getParent()));
        }
        // A nonzero aapt exit code fails the test here, before any APK path is returned.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return apk.getPath();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trimming strips the indentation, and the empty prefix used for public.txt keeps every line.
     */
    private static List<String> lines(String name, String prefix) throws IOException {
        return Files.readAllLines(new File(out, name).toPath()).stream()
                .map(String::trim).filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @BeforeClass
    public static void run() throws Exception {
        String apk = makeApk("demo", "<string name=\"app_name\">Demo</string>"
                + "<color name=\"accent\">#ff0000</color>"
                + "<item name=\"button\" type=\"id\"/><item name=\"title\" type=\"id\"/>");
        out = tmp.newFolder("out");
        ApkToPXml.main(new String[]{apk, out.getPath()});
    }

    @Test
    public void publicTxtHasOneLinePerResourceWithPackage() throws IOException {
        // Ids read as 0xPPTTEEEE, so title is 0x7f package, type 04, entry 0001, one past button.
        assertEquals(Arrays.asList(
                "com.example.demo:string/app_name = 0x7f020000",
                "com.example.demo:color/accent = 0x7f030000",
                "com.example.demo:id/button = 0x7f040000",
                "com.example.demo:id/title = 0x7f040001"), lines("public.txt", ""));
    }

    @Test
    public void publicXmlHasEveryResource() throws IOException {
        assertEquals(Arrays.asList(
                "<public id=\"0x7f020000\" name=\"app_name\" type=\"string\"/>",
                "<public id=\"0x7f030000\" name=\"accent\" type=\"color\"/>",
                "<public id=\"0x7f040000\" name=\"button\" type=\"id\"/>",
                "<public id=\"0x7f040001\" name=\"title\" type=\"id\"/>"), lines("public.xml", "<public"));
    }

    @Test
    public void idsXmlHasOnlyIds() throws IOException {
        assertEquals(Arrays.asList(
                "<item name=\"button\" type=\"id\"/>",
                "<item name=\"title\" type=\"id\"/>"), lines("ids.xml", "<item"));
    }

    @Test
    public void apkWithoutResourcesFails() throws Exception {
        // A null values argument omits -S, so this APK holds no resources.
        String apk = makeApk("empty", null);
        try {
            ApkToPXml.main(new String[]{apk, tmp.newFolder("emptyOut").getPath()});
            // Reached only if main returns normally.
            fail("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("resources map is empty"));
        }
    }

    @Test
    public void aaptPathGivesARunnableAapt() throws Exception {
        String aapt = new ApkToPXml().aaptPath(System.getProperty("os.name"));
        Process p = new ProcessBuilder(aapt, "v").start();
        String version = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        // Only the first output line of "aapt v" is checked.
        assertTrue(version, version.startsWith("Android Asset Packaging Tool"));
    }
}
