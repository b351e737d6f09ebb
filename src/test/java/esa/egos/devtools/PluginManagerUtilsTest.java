/*
 * Unit tests that pin down how PluginManagerUtils computes checksums, reads and rewrites versions
 * and reads plugin metadata, each working on files written into a fresh temporary folder. The
 * checksum tests trace which files a project digest takes in and in what order. The manifest and
 * POM tests compare whole rewritten files, so any stray edit fails. The version tests fix the
 * numeric comparison and the mapping between bundle and Maven version forms.
 */
package esa.egos.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerUtilsTest {

    /**
     * Expected digest of the three-byte content "abc", used both for a single file and for a
     * project whose only counted source holds "abc".
     */
    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    /**
     * The parent's version 1.0.0 comes before the project's own version and a dependency version
     * follows it, so reading the first or last version tag would give the wrong answer.
     */
    private static final String POM_BODY = "  <modelVersion>4.0.0</modelVersion>\n"
            + "  <parent>\n"
            + "    <groupId>esa.egos</groupId>\n"
            + "    <artifactId>parent</artifactId>\n"
            + "    <version>1.0.0</version>\n"
            + "    <relativePath/> <!-- lookup parent from repository -->\n"
            + "  </parent>\n"
            + "  <artifactId>esa.egos.foo</artifactId>\n"
            + "  <version>1.2.3-SNAPSHOT</version>\n"
            + "  <dependencies>\n"
            + "    <dependency>\n"
            + "      <groupId>junit</groupId>\n"
            + "      <version>4.13.2</version>\n"
            + "    </dependency>\n"
            + "  </dependencies>\n"
            + "</project>\n";

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders and overwrites an existing file, which lets tests rewrite
     * a file in place with new content.
     */
    private File write(final String path, final String content) throws IOException {
        final File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Turns the platform line separator into \n so files rewritten with the system separator still
     * match expected text written with \n.
     */
    private static String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /**
     * Two hex digits per byte are needed here, because the expected digest includes byte values
     * below 0x10.
     */
    @Test
    public void fileChecksumIsLowercaseHexWithLeadingZeros() throws Exception {
        assertEquals(ABC_MD5, PluginManagerUtils.calculateChecksum(write("a.txt", "abc").getPath()));
    }

    /**
     * Only src/esa/Foo.java is counted: POM, baseline, Eclipse metadata, .svn, and bin folders at
     * any depth are skipped, so the project digest equals the digest of "abc".
     */
    @Test
    public void projectChecksumCountsSourcesOnlyAtAnyDepth() throws Exception {
        final File source = write("plugin/src/esa/Foo.java", "abc");
        write("plugin/pom.xml", "<project/>");
        write("plugin/baseline.properties", "baseline = 1.0.0.qualifier");
        write("plugin/.project", "x");
        write("plugin/.classpath", "x");
        write("plugin/.settings/prefs", "x");
        write("plugin/bin/esa/Foo.class", "x");
        write("plugin/src/.svn/entries", "x");
        write("plugin/src/esa/bin/Bar.class", "x");
        final File project = new File(tmp.getRoot(), "plugin");

        assertEquals(ABC_MD5, PluginManagerUtils.calculateMD5ForProject(project));

        // Changing skipped files must leave the digest as it was.
        write("plugin/src/esa/bin/Bar.class", "changed");
        write("plugin/pom.xml", "<project></project>");
        assertEquals(ABC_MD5, PluginManagerUtils.calculateMD5ForProject(project));

        Files.write(source.toPath(), "abd".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(ABC_MD5, PluginManagerUtils.calculateMD5ForProject(project));

        // Written out of order as c, a, d, b; reading by name gives a, b, c, d, then folder e with
        // the same four, so the hashed bytes are "abcdabcd".
        for (final String name : new String[] {"c", "a", "d", "b"}) {
            write("sorted/" + name, name);
            write("sorted/e/" + name, name);
        }
        assertEquals("MD5 of abcdabcd: files taken in name order", "794fd8df6686e85e0d8345670d2cd4ae",
                PluginManagerUtils.calculateMD5ForProject(new File(tmp.getRoot(), "sorted")));
    }

    @Test
    public void baselineFileRoundTripsVersionAndMd5() throws Exception {
        final File baseline = new File(tmp.getRoot(), "baseline.properties");
        PluginManagerUtils.createBaselinePropertiesFile(baseline, "1.2.3.qualifier", ABC_MD5);
        assertEquals("1.2.3.qualifier", PluginManagerUtils.extractVersionFromBaselineFile(baseline));
        assertEquals(ABC_MD5, PluginManagerUtils.extractMd5FromBaselineFile(baseline));

        // A properties file with neither key yields null for both the version and the MD5, not an
        // exception.
        final File empty = write("empty.properties", "other = 1\n");
        assertNull(PluginManagerUtils.extractVersionFromBaselineFile(empty));
        assertNull(PluginManagerUtils.extractMd5FromBaselineFile(empty));
    }

    @Test
    public void manifestVersionIsReadAndRewrittenInPlace() throws Exception {
        final File manifest = write("MANIFEST.MF",
                "Manifest-Version: 1.0\nBundle-Version: 1.2.3.qualifier\nBundle-Vendor: ESA\n");
        assertEquals("1.2.3.qualifier", PluginManagerUtils.extractVersionFromManifest(manifest));

        // The call returns the version it wrote, and only the Bundle-Version line changes; the
        // lines around it and their order stay as they were.
        assertEquals("1.2.4.qualifier", PluginManagerUtils.setNewManifestVersion(manifest, "1.2.4.qualifier"));
        assertEquals("Manifest-Version: 1.0\nBundle-Version: 1.2.4.qualifier\nBundle-Vendor: ESA\n",
                read(manifest));

        assertNull(PluginManagerUtils.extractVersionFromManifest(write("NOVERSION.MF", "Manifest-Version: 1.0\n")));
    }

    @Test
    public void pomVersionIsTheProjectsOwnWhateverTheRootTag() throws Exception {
        // Three forms of the root tag: bare, with namespaces on one line, and with attributes over
        // two lines. Each comes after an XML declaration and a multi-line comment.
        final String[] roots = {"<project>\n",
                "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n",
                "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                        + "  xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n"};
        for (final String root : roots) {
            final String pomText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--\n  Plugin POM\n-->\n" + root
                    + POM_BODY;
            final File pom = write("pom.xml", pomText);
            // Each root text is the failure message, so a failing assertion names the form that
            // broke.
            assertEquals(root, "1.2.3-SNAPSHOT", PluginManagerUtils.extractVersionFromPOMFile(pom));

            PluginManagerUtils.setNewPOMVersion(pom, "1.2.4.qualifier");
            // A .qualifier version is written back in Maven form as -SNAPSHOT, and nothing else in
            // the file changes.
            assertEquals(root, pomText.replace("1.2.3-SNAPSHOT", "1.2.4-SNAPSHOT"), read(pom));

            // The file is restored so the snapshot step starts again from the original
            // 1.2.3-SNAPSHOT.
            write("pom.xml", pomText);
            // -SNAPSHOT is replaced by ".v" plus the given suffix, and the new version is
            // returned.
            assertEquals(root, "1.2.3.v20261211", PluginManagerUtils.modifyPOMSnapshot(pom, "20261211"));
            assertEquals(root, pomText.replace("1.2.3-SNAPSHOT", "1.2.3.v20261211"), read(pom));
        }

        final File inherited = write("pom.xml", "<project>\n  <parent>\n    <version>1.0.0</version>\n  </parent>\n</project>\n");
        // A POM whose only version belongs to the parent has no version of its own, so the result
        // is an empty string.
        assertEquals("", PluginManagerUtils.modifyPOMSnapshot(inherited, "20261211"));
    }

    @Test
    public void versionRules() {
        // The third number goes up by one and the qualifier stays.
        assertEquals("1.2.4.qualifier", PluginManagerUtils.increaseVersion("1.2.3.qualifier"));

        // Segments compare as numbers, so 2 is less than 10. The result is -1, 0 or 1, and a
        // trailing qualifier is ignored, as the 0 for 1.2.3.qualifier against 1.2.3 shows.
        assertEquals(-1, PluginManagerUtils.compareVersions("1.2.3.qualifier", "1.10.0.qualifier"));
        assertEquals(1, PluginManagerUtils.compareVersions("2.0.0", "1.9.9"));
        assertEquals(1, PluginManagerUtils.compareVersions("1.2.10", "1.2.9.qualifier"));
        assertEquals(0, PluginManagerUtils.compareVersions("1.2.3.qualifier", "1.2.3"));

        // The -SNAPSHOT form, the .v form and a bare version all map to the same .qualifier bundle
        // version.
        assertEquals("1.2.3.qualifier", PluginManagerUtils.getVersionFromPOMVersion("1.2.3-SNAPSHOT"));
        assertEquals("1.2.3.qualifier", PluginManagerUtils.getVersionFromPOMVersion("1.2.3.v20261211"));
        assertEquals("1.2.3.qualifier", PluginManagerUtils.getVersionFromPOMVersion("1.2.3"));
    }

    @Test
    public void reexportCountsOnlyForTheEntryThatCarriesIt() throws Exception {
        // Require-Bundle continues on lines that start with a space. org.b sits between two
        // reexported entries, so a match on the whole header would wrongly report it as
        // reexported.
        final File manifest = write("MANIFEST.MF", "Bundle-Version: 1.0.0\n"
                + "Require-Bundle: org.a;bundle-version=\"1.0.0\";visibility:=reexport,\n"
                + " org.b;bundle-version=\"2.0.0\",\n"
                + " org.c;visibility:=reexport\n");
        assertTrue(PluginManagerUtils.isPluginReexported("org.a", manifest));
        assertTrue(PluginManagerUtils.isPluginReexported("org.c", manifest));
        assertFalse(PluginManagerUtils.isPluginReexported("org.b", manifest));
    }

    @Test
    public void pluginIdLeavesOutAttributes() throws Exception {
        // Attributes after the semicolon are dropped, the header is found wherever it appears, and
        // a manifest without it yields null.
        assertEquals("esa.egos.foo", PluginManagerUtils.extractPluginIdFromManifest(
                write("A.MF", "Bundle-SymbolicName: esa.egos.foo;singleton:=true\n")));
        assertEquals("esa.egos.bar", PluginManagerUtils.extractPluginIdFromManifest(
                write("B.MF", "Bundle-Version: 1.0.0\nBundle-SymbolicName: esa.egos.bar\n")));
        assertNull(PluginManagerUtils.extractPluginIdFromManifest(write("C.MF", "Bundle-Version: 1.0.0\n")));
    }
}
