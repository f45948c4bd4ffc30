/*
 * Applies a prepared bundle update to the data directory and manifests, and undoes the finished
 * steps when any step fails. commitTransaction follows a ManifestDiff: it moves added and replaced
 * files out of staging and deletes removed ones. commitFullTransaction instead swaps the whole
 * data directory for the stage copy. Both first copy whatever they will overwrite into the backup
 * area and record each finished step in a TransactionState. They replace the project manifest and
 * then the version manifest last. On failure the matching rollback reads that state, and in every
 * outcome the finally blocks clear the staging or stage area and the backup area.
 */
package app.update;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

class BundleTransaction {

    /**
     * Flags and lists are set only after their step succeeds, so rollback touches nothing that
     * this commit did not change.
     */
    private static class TransactionState {
        private boolean versionCommitted;
        private boolean projectCommitted;
        private boolean dataStaged;
        private boolean dataCommitted;
        private final List<String> addedFiles = new ArrayList<>();
        private final List<String> updatedFiles = new ArrayList<>();
        private final List<String> deletedFiles = new ArrayList<>();
    }

    private final BundlePaths paths;

    BundleTransaction(BundlePaths paths) {
        this.paths = paths;
    }

    /**
     * A path missing from data has nothing to back up and is skipped.
     */
    private void backupFile(String relativePath) throws IOException {
        File src = paths.resolveData(relativePath);
        if (!src.exists()) {
            return;
        }
        File dest = paths.resolveBackup(relativePath);
        FileUtils.copyFile(src, dest);
    }

    /**
     * Copying rather than moving keeps the live manifest in place until the staged one replaces
     * it.
     */
    private void copyIfExists(File src, File dest) throws IOException {
        if (!src.exists()) {
            return;
        }
        FileUtils.copyFile(src, dest);
    }

    /**
     * Restores dest from src. When there is no backup, e.g. the manifest did not exist before this
     * commit, the new dest is deleted so the earlier absent state returns.
     */
    private void replaceFile(File src, File dest) throws IOException {
        if (src.exists()) {
            FileUtils.moveFile(src, dest);
        } else if (dest.exists()) {
            FileUtils.deleteRecursively(dest);
        }
    }

    /**
     * Manifests are restored first; then added files are removed and replaced or deleted files are
     * moved back from backup. Example: with added [a] and replaced [b], a failing move of b leaves
     * only a recorded, so a is deleted and b's backup is not moved.
     */
    private void rollbackTransaction(TransactionState state) throws ManifestException {
        try {
            if (state.versionCommitted) {
                replaceFile(paths.getBackupVersionManifest(), paths.getVersionManifest());
            }
            if (state.projectCommitted) {
                replaceFile(paths.getBackupProjectManifest(), paths.getProjectManifest());
            }
            for (String relativePath : state.addedFiles) {
                File file = paths.resolveData(relativePath);
                if (file.exists()) {
                    FileUtils.deleteRecursively(file);
                }
            }
            for (String relativePath : state.updatedFiles) {
                File backup = paths.resolveBackup(relativePath);
                if (backup.exists()) {
                    FileUtils.moveFile(backup, paths.resolveData(relativePath));
                }
            }
            for (String relativePath : state.deletedFiles) {
                File backup = paths.resolveBackup(relativePath);
                if (backup.exists()) {
                    FileUtils.moveFile(backup, paths.resolveData(relativePath));
                }
            }
        } catch (IOException e) {
            // A failure here propagates out of the caller's catch block in place of the commit
            // error.
            throw new ManifestException("Failed to rollback bundle transaction", e);
        }
    }

    private void rollbackFullTransaction(TransactionState state) throws ManifestException {
        try {
            if (state.versionCommitted) {
                replaceFile(paths.getBackupVersionManifest(), paths.getVersionManifest());
            }
            if (state.projectCommitted) {
                replaceFile(paths.getBackupProjectManifest(), paths.getProjectManifest());
            }
            // The new data directory is removed before the old one is moved back, which frees the
            // path for that move.
            if (state.dataCommitted) {
                File current = paths.getDataDir();
                if (current.exists()) {
                    FileUtils.deleteRecursively(current);
                }
            }
            if (state.dataStaged) {
                File backup = paths.getBackupDataDir();
                if (backup.exists()) {
                    FileUtils.moveFile(backup, paths.getDataDir());
                }
            }
        } catch (IOException e) {
            throw new ManifestException("Failed to rollback full bundle transaction", e);
        }
    }

    void commitTransaction(ManifestDiff diff, String versionContent, String projectContent) throws ManifestException {
        TransactionState state = new TransactionState();

        try {

            paths.ensureBundleRoot();

            // Clearing old backups first stops leftovers from an earlier run from being restored
            // by rollback.
            paths.clearBackup();

            copyIfExists(paths.getVersionManifest(), paths.getBackupVersionManifest());
            copyIfExists(paths.getProjectManifest(), paths.getBackupProjectManifest());

            // Every backup is made before the first change to data, so each replaced or deleted
            // file is copied before it can be overwritten.
            for (String relativePath : diff.getReplaced()) {
                backupFile(relativePath);
            }
            for (String relativePath : diff.getDeleted()) {
                backupFile(relativePath);
            }

            for (String relativePath : diff.getAdded()) {
                File src = paths.resolveStaging(relativePath);
                File dest = paths.resolveData(relativePath);
                FileUtils.moveFile(src, dest);
                state.addedFiles.add(relativePath);
            }

            for (String relativePath : diff.getReplaced()) {
                File src = paths.resolveStaging(relativePath);
                File dest = paths.resolveData(relativePath);
                FileUtils.moveFile(src, dest);
                state.updatedFiles.add(relativePath);
            }

            for (String relativePath : diff.getDeleted()) {
                File file = paths.resolveData(relativePath);
                if (file.exists()) {
                    FileUtils.deleteRecursively(file);
                }
                // The path is recorded even when the file was already missing; rollback then finds
                // no backup and does nothing for it.
                state.deletedFiles.add(relativePath);
            }

            // Manifests move only after all data changes, project first, so the version manifest
            // changes last.
            FileUtils.moveFile(paths.getStagingProjectManifest(), paths.getProjectManifest());
            state.projectCommitted = true;

            FileUtils.moveFile(paths.getStagingVersionManifest(), paths.getVersionManifest());
            state.versionCommitted = true;

        } catch (Exception e) {
            // Catching Exception also covers runtime errors, so any failure triggers rollback
            // before it is wrapped.
            rollbackTransaction(state);
            throw new ManifestException("Failed to commit bundle transaction", e);
        } finally {
            try {
                // Cleanup errors are swallowed so they cannot replace the commit result or the
                // rollback error.
                paths.clearStaging();
            } catch (IOException ignored) {
                // ignore cleanup errors
            }
            try {
                paths.clearBackup();
            } catch (IOException ignored) {
                // ignore cleanup errors
            }
        }
    }

    /**
     * SneakyThrows lets the checked ManifestException escape without a throws clause.
     */
    @SneakyThrows
    void commitFullTransaction() {
        TransactionState state = new TransactionState();

        try {

            paths.ensureBundleRoot();

            paths.clearBackup();

            copyIfExists(paths.getVersionManifest(), paths.getBackupVersionManifest());
            copyIfExists(paths.getProjectManifest(), paths.getBackupProjectManifest());

            File oldDataDir = paths.getDataDir();
            File backupDataDir = paths.getBackupDataDir();
            // When no data directory exists yet, nothing is backed up and rollback only deletes
            // the new one.
            if (oldDataDir.exists()) {
                FileUtils.moveFile(oldDataDir, backupDataDir);
                state.dataStaged = true;
            }

            File stageDataDir = paths.getStageDataDir();
            if (!stageDataDir.exists()) {
                // This is thrown after the old data has moved to backup, so the catch moves it
                // back.
                throw new ManifestException("Missing stage data directory for full update");
            }
            FileUtils.moveFile(stageDataDir, paths.getDataDir());
            state.dataCommitted = true;

            File stagedProjectManifest = paths.getStagedProjectManifest();
            if (!stagedProjectManifest.exists()) {
                throw new ManifestException("Missing stage project.manifest for full update");
            }
            FileUtils.moveFile(stagedProjectManifest, paths.getProjectManifest());
            state.projectCommitted = true;

            File stagedVersionManifest = paths.getStagedVersionManifest();
            if (!stagedVersionManifest.exists()) {
                throw new ManifestException("Missing stage version.manifest for full update");
            }
            FileUtils.moveFile(stagedVersionManifest, paths.getVersionManifest());
            state.versionCommitted = true;

        } catch (Exception e) {
            rollbackFullTransaction(state);
            throw new ManifestException("Failed to commit full bundle transaction", e);
        } finally {
            try {
                paths.clearStage();
            } catch (IOException ignored) {
            }
            try {
                paths.clearBackup();
            } catch (IOException ignored) {
            }
        }
    }

}
