/*
 * Reads a plugin folder's manifest, POM and baseline, prints their versions, and compares a fresh
 * MD5 of the plugin's sources with the digest the baseline recorded. If they are equal, the run
 * ends and changes nothing. Otherwise the manifest version goes up one step, that version is
 * copied into pom.xml, and a new baseline is written with it and a digest taken after those edits.
 */
import java.io.File;

import esa.egos.devtools.PluginManagerUtils;

/**
 * Does for one plugin folder what a plugin manager does with
 * {@link PluginManagerUtils}: when the plugin's sources changed since its
 * baseline, raises its version and writes a new baseline.
 * <p>
 * Run after the build: java -cp target/classes example/PluginBaseline.java PLUGIN_DIR
 */
public class PluginBaseline {

    public static void main(final String[] args) throws Exception {
        // args[0] must be given; run with no arguments, this throws
        // ArrayIndexOutOfBoundsException.
        final File plugin = new File(args[0]);
        final File manifest = new File(plugin, "META-INF/" + PluginManagerUtils.MANIFEST_FILE_NAME);
        final File pom = new File(plugin, PluginManagerUtils.POM_FILE_NAME);
        final File baseline = new File(plugin, PluginManagerUtils.BASELINE_FILE_NAME);

        final String manifestVersion = PluginManagerUtils.extractVersionFromManifest(manifest);
        System.out.println("Plugin: " + PluginManagerUtils.extractPluginIdFromManifest(manifest));
        System.out.println("Manifest version: " + manifestVersion);
        System.out.println("POM version: " + PluginManagerUtils.extractVersionFromPOMFile(pom));

        final String md5 = PluginManagerUtils.calculateMD5ForProject(plugin);
        // With no baseline file the stored digest is null, md5.equals(null) is false, and the
        // version is raised.
        final String baselineMd5 = baseline.exists() ? PluginManagerUtils.extractMd5FromBaselineFile(baseline) : null;
        System.out.println("Sources MD5: " + md5 + " (baseline: " + baselineMd5 + ")");
        if (md5.equals(baselineMd5)) {
            System.out.println("No change since the baseline: version stays " + manifestVersion);
            return;
        }

        final String newVersion = PluginManagerUtils.setNewManifestVersion(manifest,
                PluginManagerUtils.increaseVersion(manifestVersion));
        PluginManagerUtils.setNewPOMVersion(pom, newVersion);
        // Computed again after both files were rewritten, so the baseline matches the folder as it
        // is left and the next run finds no change.
        final String newMd5 = PluginManagerUtils.calculateMD5ForProject(plugin);
        PluginManagerUtils.createBaselinePropertiesFile(baseline, newVersion, newMd5);
        System.out.println("Sources changed: version raised to " + newVersion + " in the manifest and "
                + PluginManagerUtils.extractVersionFromPOMFile(pom) + " in pom.xml; baseline.properties written");
    }
}
