/*
 * Callback that receives a PacketNavigationResult through onResult.
 */
package com.zenvivo.customSynthesize.library.chunk;

public interface NavigationListener {
    void onResult(PacketNavigationResult result);
}
