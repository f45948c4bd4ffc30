/*
 * Maps one bundle's fixed file layout under its root. That layout is the live data directory and
 * two manifests, plus .staging, .stage and .backup directories for in-progress or previous copies,
 * whose data subdirectories come from BundleFiles. The methods build paths, clear those side
 * directories, and read or write manifest text. Constructing it creates nothing on disk;
 * ensureBundleRoot and writeManifests do.
 */
package app.update;

import android.content.Context;

import java.io.File;
import java.io.IOException;

class BundlePaths {

    private final File bundleRoot;
    private final File dataDir;
    private final File stagingDir;
    private final File stageDir;
    private final File backupDir;
    private final File versionManifest;
    private final File projectManifest;

    BundlePaths(Context context, BundleConfig bundleConfig, String bundleName) {
        this.bundleRoot = BundleFiles.bundleFile(context.getFilesDir(), bundleConfig.getRootDirName(), bundleName);
        this.dataDir = BundleFiles.dataDir(bundleRoot);
        this.stagingDir = new File(bundleRoot, ".staging");
        this.stageDir = new File(bundleRoot, ".stage");
        this.backupDir = new File(bundleRoot, ".backup");
        this.versionManifest = new File(bundleRoot, "version.manifest");
        this.projectManifest = new File(bundleRoot, "project.manifest");
    }

    /**
     * Each clear method does nothing when its directory is absent and throws only if something
     * remains after deletion.
     */
    void clearBackup() throws IOException {
        FileUtils.deleteRecursively(backupDir);
    }

    void clearStage() throws IOException {
        FileUtils.deleteRecursively(stageDir);
    }

    void clearStaging() throws IOException {
        FileUtils.deleteRecursively(stagingDir);
    }

    void ensureBundleRoot() throws IOException {
        // ensureParentDirs on a child of bundleRoot creates bundleRoot itself and its parents; the
        // check below then only confirms it exists.
        FileUtils.ensureParentDirs(new File(bundleRoot, "placeholder"));
        if (!bundleRoot.exists() && !bundleRoot.mkdirs() && !bundleRoot.exists()) {
            throw new IOException("Failed to create bundle root: " + bundleRoot.getAbsolutePath());
        }
    }

    /**
     * The active directory is the live data directory, the one BundleInstaller.publishStaged
     * copies from.
     */
    File getActiveDir() {
        return getDataDir();
    }

    /**
     * Resolves through BundleFiles.backupDataDir, while the backup manifests below live directly
     * in .backup.
     */
    File getBackupDataDir() {
        return BundleFiles.backupDataDir(bundleRoot);
    }

    File resolveBackup(String relativePath) {
        return new File(getBackupDataDir(), relativePath);
    }

    File getBackupProjectManifest() {
        return new File(backupDir, "project.manifest");
    }

    File getBackupVersionManifest() {
        return new File(backupDir, "version.manifest");
    }

    File getDataDir() {
        return dataDir;
    }

    File resolveData(String relativePath) {
        return new File(dataDir, relativePath);
    }

    File getProjectManifest() {
        return projectManifest;
    }

    File getStageDataDir() {
        return BundleFiles.stageDataDir(bundleRoot);
    }

    File getStageDir() {
        return stageDir;
    }

    File getStagedProjectManifest() {
        return new File(stageDir, "project.manifest");
    }

    File getStagedVersionManifest() {
        return new File(stageDir, "version.manifest");
    }

    /**
     * Resolves under getStagingDataDir(), not under getStageDataDir().
     */
    File resolveDownload(String relativePath) {
        return resolveStaging(relativePath);
    }

    File getStagingDataDir() {
        return BundleFiles.stagingDataDir(bundleRoot);
    }

    File resolveStaging(String relativePath) {
        return new File(getStagingDataDir(), relativePath);
    }

    File getStagingProjectManifest() {
        return new File(stagingDir, "project.manifest");
    }

    File getStagingVersionManifest() {
        return new File(stagingDir, "version.manifest");
    }

    File getVersionManifest() {
        return versionManifest;
    }

    /**
     * Uses exists() alone, so unlike BundleInstaller.isInstalled it accepts a plain file named
     * data or a directory named like a manifest.
     */
    boolean isComplete() {
        return dataDir.exists() && versionManifest.exists() && projectManifest.exists();
    }

    String readProjectManifest() throws IOException {
        // A missing manifest gives null instead of an exception; read errors still throw.
        if (!projectManifest.exists()) {
            return null;
        }
        return FileUtils.readFileText(projectManifest);
    }

    String readVersionManifest() throws IOException {
        if (!versionManifest.exists()) {
            return null;
        }
        return FileUtils.readFileText(versionManifest);
    }

    /**
     * Writes into .staging, not .stage or the live root, version first, so if the project write
     * fails the staging version manifest has already been replaced. Both files are truncated and
     * written as UTF-8.
     */
    void writeManifests(String versionContent, String projectContent) throws IOException {
        FileUtils.writeFileText(getStagingVersionManifest(), versionContent);
        FileUtils.writeFileText(getStagingProjectManifest(), projectContent);
    }
}
