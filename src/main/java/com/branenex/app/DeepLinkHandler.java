/*
 * Service provider able to open a deep link from notification ids.
 */
package com.branenex.app;

public interface DeepLinkHandler extends ServiceProvider {
    void openDeepLink(long notifyId,long recId,long targetId,long targetId2,int targetType);
}
