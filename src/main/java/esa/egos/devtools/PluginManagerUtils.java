package esa.egos.devtools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Static helpers that read and rewrite plugin version data in MANIFEST.MF, pom.xml and
 * baseline.properties, and compute a content checksum for a project. All parsing is line based,
 * not a full manifest or XML parser.
 */
public final class PluginManagerUtils {

    public static final String VERSION_FREFIX = "baseline = ";
    public static final String VERSION_PROPERTY = "baseline";

    public static final String BASELINE_MD5_FREFIX = "baselineMD5 = ";
    public static final String BASELINE_PROPERTY = "baselineMD5";

    public static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
    public static final String POM_FILE_NAME = "pom.xml";
    public static final String BASELINE_FILE_NAME = "baseline.properties";

    public static final String MANIFEST_VERSION_FREFIX = "Bundle-Version: ";

    public static final String MANIFEST_REQUIRE_BUNDLE = "Require-Bundle:";

    public static final String MANIFEST_SYMBOLIC_NAME = "Bundle-SymbolicName:";

    public static final String MANIFEST_PLUGIN_REEXPORT_TAG = "visibility:=reexport";

    public static final String POM_VERSION_TAG_START = "<version>";

    public static final String POM_VERSION_TAG_END = "</version>";

    public static final String POM_SNAPSHOT_TAG = "-SNAPSHOT";

    private PluginManagerUtils() {

    }

    /**
     * Calculate the MD5 checksum of a file
     * 
     * @param filename
     *            file
     * @return the MD5 checksum
     */
    public static String calculateChecksum(final String filename) throws NoSuchAlgorithmException, IOException {

        final StringBuffer result = new StringBuffer();
        final File file = new File(filename);
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        final MessageDigest complete = MessageDigest.getInstance("MD5");

        // Reads in 1024-byte chunks through a 65536-byte buffer. The sizes affect speed only, not
        // the digest.
        final byte[] buffer = new byte[0x400];

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, 0x10000);

            int numRead = 0;

            do {
                numRead = bis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
        } finally {
            // Closing the buffered stream also closes the file stream, which is closed directly
            // only when wrapping it failed. Close errors are swallowed so they never replace the
            // read result or exception.
            if (bis != null) {
                try {
                    bis.close();
                } catch (final Throwable e) {

                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (final Throwable e) {

                }
            }
        }

        final byte[] fileDigest = complete.digest();
        for (final byte element : fileDigest) {
            // Masking with 0xFF turns the signed byte into 0..255. A single hex digit is padded,
            // so byte 0x0A gives "0a" and the 16-byte digest always gives 32 characters.
            final String hexStr = Integer.toHexString(0xFF & element);
            if (hexStr.length() < 2) {
                result.append(ZERO_CHAR);
            }
            result.append(hexStr);
        }
        return result.toString();
    }

    private static final String POM_VERSION_QUAL_MARK = ".v";

    /**
     * baseline.properties holds the checksum itself, so hashing it would make the stored value
     * change each time it is written.
     */
    private static final String[] EXCLUDED_FROM_MD5 = {".svn", ".settings", ".classpath", ".project", "bin",
            POM_FILE_NAME, BASELINE_FILE_NAME};

    private static final String ZERO_CHAR = "0";

    /**
     * Recursively extract files from a directory
     * 
     * @param file
     *            to be check
     * @return a {@link List} of {@link File} with {@link File}s that have been
     *         extracted
     */
    public static List<File> extractFilesRecursively(final File file) {
        final List<File> ret = new ArrayList<File>();
        if (file.isDirectory()) {
            final File[] contents = file.listFiles();
            // listFiles has no defined order, so names are sorted to keep the file order, and with
            // it the combined checksum, the same on every machine.
            Arrays.sort(contents, Comparator.comparing(File::getName));
            for (final File content : contents) {
                // Exclusion is by exact name at every depth, so any folder named "bin" is skipped
                // wherever it sits.
                if (fileExcludedFromMd5(content)) {
                    continue;
                } else if (content.isDirectory()) {
                    ret.addAll(extractFilesRecursively(content));
                } else {
                    ret.add(content);
                }
            }
            return ret;
        } else {
            // A plain file is returned as is, without the exclusion test. Callers filter before
            // calling.
            ret.add(file);
            return ret;
        }
    }

    /**
     * Calculate the overall MD5 checksum of a list of files
     * 
     * @param listOfFiles
     *            {@link List} of {@link File} objects to calculate
     * @return the checksum
     */
    public static String calculateChecksum(final List<File> listOfFiles) throws NoSuchAlgorithmException, IOException {

        final StringBuffer result = new StringBuffer();

        final MessageDigest complete = MessageDigest.getInstance("MD5");

        // One digest runs over all files in list order. Names and file boundaries are not hashed,
        // so only byte content and order count.
        for (final File file : listOfFiles) {

            FileInputStream fis = null;
            BufferedInputStream bis = null;
            final byte[] buffer = new byte[0x400];

            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis, 0x10000);

                int numRead = 0;

                do {
                    numRead = bis.read(buffer);
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (final Throwable e) {

                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (final Throwable e) {

                    }
                }
            }
        }

        final byte[] fileDigest = complete.digest();
        for (final byte element : fileDigest) {
            final String hexStr = Integer.toHexString(0xFF & element);
            if (hexStr.length() < 2) {
                result.append(ZERO_CHAR);
            }
            result.append(hexStr);
        }

        return result.toString();
    }

    /**
     * Remove files that should not be included in MD5 calculation
     * 
     * @param project
     *            {@link File} where is located the project
     * @return {@link List} of {@link File} of source files
     */
    public static List<File> removeNoSourceFiles(final File project) {
        final List<File> ret = new ArrayList<File>();

        // project must be a directory, since listFiles returns null otherwise. The sort mirrors
        // extractFilesRecursively so the overall order is fixed.
        final File[] files = project.listFiles();
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (final File file : files) {
            if (fileExcludedFromMd5(file)) {
                continue;
            }
            ret.add(file);
        }

        return ret;
    }

    /**
     * Get all taking care of source files and recursively generate a list of
     * {@link File}s
     * 
     * @param project
     *            {@link File} object representing the Eclipse Project
     * @return Source {@link File}s inside project
     */
    public static List<File> getAllTheSourceFiles(final File project) {
        final List<File> projectEntries = removeNoSourceFiles(project);

        final List<File> sourceFilesInProject = new ArrayList<File>();

        for (final File file : projectEntries) {
            sourceFilesInProject.addAll(extractFilesRecursively(file));
        }
        return sourceFilesInProject;
    }

    /**
     * Calculate MD5 code for a given project
     * 
     * @param project
     *            {@link File} object representing an Eclipse Project
     * @return MD5 {@link String} checksum code or an empty String if the MD5
     *         calculation fails
     */
    public static String calculateMD5ForProject(final File project) {
        // An empty result means the checksum could not be computed. The error is only printed.
        String md5 = "";
        final List<File> sourceFilesInProject = getAllTheSourceFiles(project);
        try {
            md5 = PluginManagerUtils.calculateChecksum(sourceFilesInProject);
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Check if a {@link File} should be excluded from MD5 calculation
     * 
     * @param fileToCheck
     *            {@link File} to check
     * @return true if the file should be excluded
     */
    public static boolean fileExcludedFromMd5(final File fileToCheck) {
        boolean excluded = false;
        for (final String exception : EXCLUDED_FROM_MD5) {
            if (fileToCheck.getName().equals(exception)) {
                excluded = true;
                break;
            }
        }
        return excluded;
    }

    /**
     * Extract md5 string from baseline file
     * 
     * @param baselineFile
     *            {@link File} where baseline.properties is located
     * @return md5 string found, it can be null
     * @throws IOException
     *             If problem occurs with {@link File} reading
     */
    public static String extractMd5FromBaselineFile(final File baselineFile) throws IOException {
        final Properties properties = new Properties();
        final FileInputStream is = new FileInputStream(baselineFile);
        properties.load(is);
        // null when the key is missing.
        final String md5 = (String) properties.get(BASELINE_PROPERTY);
        is.close();

        return md5;
    }

    /**
     * Extract the version string from baseline file
     * 
     * @param baselineFile
     *            {@link File} where baseline.properties is located
     * @return version string found, it can be null
     * @throws IOException
     *             If problem occurs with {@link File} reading
     */
    public static String extractVersionFromBaselineFile(final File baselineFile) throws IOException {
        final Properties properties = new Properties();
        final FileInputStream is = new FileInputStream(baselineFile);
        properties.load(is);
        final String version = (String) properties.get(VERSION_PROPERTY);
        is.close();

        return version;
    }

    /**
     * Extract version string from MANIFEST file
     * 
     * @param manifestFile
     *            {@link File} where MANIFEST.MF is located
     * @return version the plugin has
     * @throws IOException
     *             If there is any problem when reading MANIFEST.MF file
     */
    public static String extractVersionFromManifest(final File manifestFile) throws IOException {
        final BufferedReader br = new BufferedReader(new FileReader(manifestFile));

        String line = br.readLine();
        String version = null;

        while (version == null && line != null) {
            if (line.startsWith(MANIFEST_VERSION_FREFIX)) {
                // Only the first line starting with exactly "Bundle-Version: " counts, and null is
                // returned if there is none. "Bundle-Version: 1.2.3.qualifier " gives
                // "1.2.3.qualifier".
                version = line.trim().replace(MANIFEST_VERSION_FREFIX, "");
            }
            line = br.readLine();
        }
        br.close();
        return version;
    }

    /**
     * Create the properties file with the new version and md5 code
     * 
     * @param baselineFile
     *            {@link File} to write the properties to
     * @param version
     *            version to store
     * @param md5
     *            md5 code to store
     * @throws IOException
     *             If there is any problem when writing the file
     */
    public static void createBaselinePropertiesFile(final File baselineFile, final String version, final String md5)
            throws IOException {
        final Properties properties = new Properties();
        final FileOutputStream os = new FileOutputStream(baselineFile);
        // Properties rejects null keys and values, so version and md5 must both be non-null. store
        // also writes a timestamp line after the comment.
        properties.put(VERSION_PROPERTY, version);
        properties.put(BASELINE_PROPERTY, md5);
        properties.store(os, "File storing the baseline properties for this plugin");
        os.close();
    }

    /**
     * Set new version in MANIFEST.MF file
     * 
     * @param manifestFile
     *            {@link File} where MANIFEST.MF is located
     * @param newVersion
     *            new version to assign in this file
     * @return the new version
     * @throws IOException
     *             If there is any problem when reading or writting to
     *             MANIFEST.MF file
     */
    public static String setNewManifestVersion(final File manifestFile, final String newVersion) throws IOException {
        final File tempFile = File.createTempFile(manifestFile.getName(), null);
        final PrintWriter pw = new PrintWriter(tempFile);
        final BufferedReader br = new BufferedReader(new FileReader(manifestFile));

        String line = br.readLine();

        while (line != null) {
            // Every matching line is replaced and all other lines are copied. println writes the
            // platform line separator, so line endings follow the running system.
            if (line.startsWith(MANIFEST_VERSION_FREFIX)) {
                final String newManifestVersionLine = MANIFEST_VERSION_FREFIX + newVersion;
                pw.println(newManifestVersionLine);
            } else {
                pw.println(line);
            }
            line = br.readLine();
        }
        br.close();
        pw.close();
        // The original is deleted first because Files.move without REPLACE_EXISTING fails when the
        // target exists. renameTo can fail, for example across file systems, and the move covers
        // that case.
        manifestFile.delete();

        if (!tempFile.renameTo(manifestFile)) {
            Files.move(tempFile.toPath(), manifestFile.toPath());
        }
        tempFile.deleteOnExit();

        return newVersion;
    }

    /**
     * Set new version in POM file
     * 
     * @param pomFile
     *            {@link File} where POM.XML is located
     * @param newVersion
     *            new version to assign in this file
     * @throws IOException
     *             If there is any problem when reading or writting to POM.XML
     *             file
     */
    public static void setNewPOMVersion(final File pomFile, final String newVersion) throws IOException {
        // "1.2.4.qualifier" becomes "1.2.4-SNAPSHOT".
        final String newPomVersion = transformIntoPomVersion(newVersion);
        final File tempFile = File.createTempFile(pomFile.getName(), null);
        final PrintWriter pw = new PrintWriter(tempFile);
        final BufferedReader br = new BufferedReader(new FileReader(pomFile));

        String line = br.readLine();
        final List<String> openTags = new ArrayList<String>();

        while (line != null) {
            // openTags holds elements opened below project and not yet closed. The project element
            // and the XML declaration are never pushed, so the list is empty only at the top level
            // of project. This keeps versions inside parent, dependencies or plugins untouched.
            // The list is updated before the version test, so in "<parent><version>1</version>"
            // the parent is already open and the version is skipped.
            final String orphanTag = findOrphanTag(line);
            if (orphanTag.startsWith("/") && openTags.contains(orphanTag.substring(1))) {
                openTags.remove(orphanTag.substring(1));
            } else if (!orphanTag.equals("") && !orphanTag.startsWith("?xml version") && !orphanTag.split("\\s")[0].equals("project")) {
                openTags.add(orphanTag);
            }

            if (openTags.isEmpty() && line.contains(POM_VERSION_TAG_START)) {

                // Indentation before the tag is kept and anything after the closing tag is
                // dropped. "    <version>1.2.3-SNAPSHOT</version>" becomes "
                // <version>1.2.4-SNAPSHOT</version>".
                String newPomVersionLine = line.substring(0, line.indexOf(POM_VERSION_TAG_START));
                newPomVersionLine += POM_VERSION_TAG_START + newPomVersion + POM_VERSION_TAG_END;
                pw.println(newPomVersionLine);
                line = br.readLine();
            } else {
                pw.println(line);
                line = br.readLine();
            }
        }
        br.close();
        pw.close();
        pomFile.delete();

        if (!tempFile.renameTo(pomFile)) {
            Files.move(tempFile.toPath(), pomFile.toPath());
        }
        tempFile.deleteOnExit();
    }

    /**
     * Extract version string from POM file
     * 
     * @param pomFile
     *            {@link File} where POM.XML is located
     * @return version the plugin has
     * @throws IOException
     *             If there is any problem when reading POM.XML file
     */
    public static String extractVersionFromPOMFile(final File pomFile) throws IOException {
        String version = "";
        final BufferedReader br = new BufferedReader(new FileReader(pomFile));

        String line = br.readLine();
        final List<String> openTags = new ArrayList<String>();

        while (line != null) {
            final String orphanTag = findOrphanTag(line);
            if (orphanTag.startsWith("/") && openTags.contains(orphanTag.substring(1))) {
                openTags.remove(orphanTag.substring(1));
            } else if (!orphanTag.equals("") && !orphanTag.startsWith("?xml version") && !orphanTag.split("\\s")[0].equals("project")) {
                openTags.add(orphanTag);
            }

            if (openTags.isEmpty() && line.contains(POM_VERSION_TAG_START)) {
                // Both tags must be on the same line. The last top-level match wins, and "" is
                // returned when there is none.
                version = line.substring(line.indexOf(POM_VERSION_TAG_START) + POM_VERSION_TAG_START.length(),
                        line.indexOf(POM_VERSION_TAG_END));
            }
            line = br.readLine();
        }
        br.close();
        return version;
    }

    /**
     * Finds an orphan XML tag recursively
     * 
     * @param line
     *            to search
     * @return tag orphan tag without any opening '<' neither closing '>' signs
     */
    private static String findOrphanTag(final String line) {
        // Returns the first tag on the line that is opened but not closed on that same line,
        // without angle brackets. A closing tag comes back with its leading slash. "<parent>"
        // gives "parent" and "</parent>" gives "/parent". "<version>1.0</version>" gives ""
        // because the pair is removed and the rest holds no tag.
        if (line.isEmpty()) {
            return "";
        } else {
            final int openTagIndex = line.indexOf("<");
            if (openTagIndex < 0) {
                return "";
            }

            final int closeTagIndex = line.indexOf(">");
            if (closeTagIndex == -1) {
                // A "<" with no ">" means the tag goes on to the next line, so its text after "<"
                // is returned and counts as open. A "<!" comment opening is ignored instead.
                return line.startsWith("<!", openTagIndex) ? "" : line.substring(openTagIndex + 1);
            } else {
                final String newTag = line.substring(openTagIndex + 1, closeTagIndex);

                final String subLine = line.substring(closeTagIndex + 1);

                // Comments, declarations and self-closing tags never stay open, so the scan goes
                // on after them.
                if (newTag.startsWith("!") || newTag.endsWith("/")) {
                    return findOrphanTag(subLine);
                } else if (!subLine.contains("/" + newTag)) {
                    return newTag;
                } else {
                    // Drops the matching close tag and rescans the rest, so "<a>x</a><b>" yields
                    // "b".
                    final String modifiedText = subLine.replace("</" + newTag + ">", "");

                    return findOrphanTag(modifiedText);
                }
            }
        }
    }

    /**
     * Modify SNAPSHOT string in version element of POM file for certain
     * qualifier
     * 
     * @param pomFile
     *            {@link File} object where POM.XML is located
     * @param releaseQualifier
     *            Version string
     * @return New version string for this plugin, or an empty String if the
     *         POM has no version of its own
     * @throws IOException
     *             if there is any problem reading or modifying POM.XML file
     */
    public static String modifyPOMSnapshot(final File pomFile, final String releaseQualifier) throws IOException {
        String ret = "";
        final File tempFile = File.createTempFile(pomFile.getName(), null);
        final PrintWriter pw = new PrintWriter(tempFile);
        final BufferedReader br = new BufferedReader(new FileReader(pomFile));

        String line = br.readLine();
        final List<String> openTags = new ArrayList<String>();

        while (line != null) {
            final String orphanTag = findOrphanTag(line);
            if (orphanTag.startsWith("/") && openTags.contains(orphanTag.substring(1))) {
                openTags.remove(orphanTag.substring(1));
            } else if (!orphanTag.equals("") && !orphanTag.startsWith("?xml version") && !orphanTag.split("\\s")[0].equals("project")) {
                openTags.add(orphanTag);
            }

            if (openTags.isEmpty() && line.contains(POM_VERSION_TAG_START)) {
                // "<version>1.2.3-SNAPSHOT</version>" with qualifier "R1" becomes
                // "<version>1.2.3.vR1</version>". A line without "-SNAPSHOT" is written back
                // unchanged but still returned.
                final String newPomVersionLine = line.replace(POM_SNAPSHOT_TAG,
                        POM_VERSION_QUAL_MARK + releaseQualifier);
                ret = newPomVersionLine;
                pw.println(newPomVersionLine);
                line = br.readLine();
            } else {
                pw.println(line);
                line = br.readLine();
            }
        }
        br.close();
        pw.close();
        pomFile.delete();

        if (!tempFile.renameTo(pomFile)) {
            Files.move(tempFile.toPath(), pomFile.toPath());
        }
        tempFile.deleteOnExit();
        // Until here ret holds the whole rewritten line. The tags are stripped only when a
        // top-level version line was seen.
        if (!ret.isEmpty()) {
            ret = removeVersionTag(ret);
        }

        return ret;
    }

    private static String removeVersionTag(final String line) {
        return line.substring(line.indexOf(POM_VERSION_TAG_START) + POM_VERSION_TAG_START.length(),
                line.indexOf(POM_VERSION_TAG_END));
    }

    /**
     * Generate a new plugin version, increasing the last number in version
     * sequence
     * 
     * @param oldVersion
     *            String with the old version for the plugin
     * @return New version generated
     */
    public static String increaseVersion(final String oldVersion) {
        String newVersionString = "";
        // "1.2.3.qualifier" and "1.2.3" both give "1.2.4.qualifier". The last segment must parse
        // as an int, otherwise NumberFormatException is thrown.
        final String unqualifiedVersion = oldVersion.replace(".qualifier", "");
        final String[] versionNumbers = unqualifiedVersion.split("\\.");
        final int revisionNumber = Integer.valueOf(versionNumbers[versionNumbers.length - 1]);
        final String newRevisionStr = String.valueOf(revisionNumber + 1);
        for (int i = 0; i < (versionNumbers.length - 1); i++) {
            newVersionString += versionNumbers[i] + ".";
        }

        newVersionString += newRevisionStr + ".qualifier";

        return newVersionString;
    }

    /**
     * Transform manifest version to POM compatible version
     * 
     * @param manifestVersion
     *            manifest plugin version
     * @return Pom plugin version
     */
    private static String transformIntoPomVersion(final String manifestVersion) {
        return manifestVersion.replace(".qualifier", POM_SNAPSHOT_TAG);
    }

    /**
     * Transform POM compatible version to manifest version
     * 
     * @param pomVersion
     *            POM plugin version
     * @return manifest version for the plugin
     */
    public static String getVersionFromPOMVersion(final String pomVersion) {
        if (pomVersion.contains(POM_SNAPSHOT_TAG)) {
            // The inverse of transformIntoPomVersion. "1.2.3-SNAPSHOT" and "1.2.3.vR1" give
            // "1.2.3.qualifier", and a plain "1.2.3" gets ".qualifier" appended. The SNAPSHOT test
            // is made first.
            return pomVersion.replace(POM_SNAPSHOT_TAG, ".qualifier");
        } else if (pomVersion.contains(POM_VERSION_QUAL_MARK)) {
            return pomVersion.substring(0, pomVersion.indexOf(POM_VERSION_QUAL_MARK)) + ".qualifier";
        } else {
            return pomVersion + ".qualifier";
        }
    }

    /**
     * Compare two "major.minor.revision" versions, ignoring the qualifier
     * 
     * @return -1, 0 or 1 if the first version is lower, equal or higher
     */
    public static int compareVersions(final String firstVersion, final String secondVersion) {
        final String firstUnqualified = firstVersion.replace(".qualifier", "");
        final String secondUnqualified = secondVersion.replace(".qualifier", "");
        // Each version needs at least three numeric segments, and any further ones are ignored.
        // Parts compare as numbers, so "1.10.0" is higher than "1.9.5".
        final String[] firstDigits = firstUnqualified.split("\\.");
        final String[] secondDigits = secondUnqualified.split("\\.");

        final int firstVer = Integer.valueOf(firstDigits[0]);
        final int firstIssue = Integer.valueOf(firstDigits[1]);
        final int firstRevision = Integer.valueOf(firstDigits[2]);

        final int secondVer = Integer.valueOf(secondDigits[0]);
        final int secondIssue = Integer.valueOf(secondDigits[1]);
        final int secondRevision = Integer.valueOf(secondDigits[2]);

        if (firstVer < secondVer) {
            return -1;
        } else if (firstVer > secondVer) {
            return 1;
        } else {
            if (firstIssue < secondIssue) {
                return -1;
            } else if (firstIssue > secondIssue) {
                return 1;
            } else {
                if (firstRevision < secondRevision) {
                    return -1;
                } else if (firstRevision > secondRevision) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Checks if dependency is declared as re-exported
     * 
     * @param name
     *            Dependency plugin id
     * @param manifestFile
     *            Manifest file of the plugin who dependes on
     * @return true if dependency is re-exported
     * @throws IOException
     *             If there is any problem when reading MANIFEST.MF file
     */
    public static boolean isPluginReexported(final String name, final File manifestFile) throws IOException {
        final BufferedReader br = new BufferedReader(new FileReader(manifestFile));

        String line = br.readLine();
        boolean reexport = false;

        while (!reexport && line != null) {
            // Removing the header lets the first entry, which shares its line with
            // "Require-Bundle:", match as well. An entry matches only when its line starts with
            // the id followed by ';' and carries the reexport directive on that same line. Every
            // line of the file is searched, not only the Require-Bundle block.
            line = line.replace(MANIFEST_REQUIRE_BUNDLE, "");
            if (line.trim().startsWith(name + ";") && line.contains(MANIFEST_PLUGIN_REEXPORT_TAG)) {
                reexport = true;
            }
            line = br.readLine();
        }
        br.close();
        return reexport;
    }

    /**
     * Extract the ID of the plugin from its manifest file
     * 
     * @param manifestFile
     *            {@link File} where MANIFEST.MF is located
     * @return the plugin id, or null if not found
     * @throws IOException
     *             If there is any problem when reading MANIFEST.MF file
     */
    public static String extractPluginIdFromManifest(final File manifestFile) throws IOException {
        final BufferedReader br = new BufferedReader(new FileReader(manifestFile));

        String line = br.readLine();
        String pluginId = null;

        // Uses the first line whose trimmed text starts with the header, and returns null if there
        // is none.
        while (pluginId == null && line != null) {
            if (line.trim().startsWith(MANIFEST_SYMBOLIC_NAME)) {
                line = line.replace(MANIFEST_SYMBOLIC_NAME, "");
                // index is taken on the untrimmed text, and index - 1 accounts for the single
                // space after the header that trim removes. For " a.b;singleton:=true" index is 4
                // and the result is "a.b". With no ';' (index -1), the whole trimmed value is
                // kept.
                final int index = line.indexOf(";");
                if (index <= 0) {
                    pluginId = line.trim();
                } else {
                    pluginId = line.trim().substring(0, index - 1);
                }
            }
            line = br.readLine();
        }
        br.close();
        return pluginId;
    }

}
