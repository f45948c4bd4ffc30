package com.raltanix.service.speechsegment;

final class VadConfig {
    final boolean enabled;
    final boolean relaxed;
    final float startThreshold;
    final float endThreshold;

    private VadConfig(boolean enabled, boolean relaxed) {
        this.enabled = enabled;
        this.relaxed = relaxed;
        startThreshold = relaxed ? 0.25f : 0.35f;
        endThreshold = relaxed ? 0.25f : 0.096f;
    }

    static VadConfig create(boolean restoredByTts, boolean relaxByDefault, boolean relaxByConfig) {
        boolean relaxed = !restoredByTts || relaxByConfig;
        return new VadConfig(true, relaxed);
    }
}
