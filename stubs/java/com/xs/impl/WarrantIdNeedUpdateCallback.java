// Stand-in for the SingSound evaluation SDK's warrant callback (com.xs.impl, vendor AAR).
package com.xs.impl;

public interface WarrantIdNeedUpdateCallback {
    void onWarrantIdNeedUpdate();
}
