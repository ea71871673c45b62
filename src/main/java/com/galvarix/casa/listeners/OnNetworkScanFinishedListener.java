package com.galvarix.casa.listeners;

import com.galvarix.casa.models.AccessPoint;

import java.util.List;

/**
 * Callback for the result of a network scan.
 */

public interface OnNetworkScanFinishedListener {
    /**
     * Called when @link AvailableNetworksTask finishes
     *
     * @param result list of access point available
     */
    void onTaskFinished(List<AccessPoint> result);
}
