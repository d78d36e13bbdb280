/*
 * Static helpers around a Curator client. One builds a PathChildrenCache and starts it, with
 * optional data caching and an optional listener; another closes a cache. Two more read a node's
 * data or child names. Failures are logged instead of thrown: reads return null, and a cache that
 * fails to start is still returned.
 */
package com.ralnoren.utils.zookeeper;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperUtils
{
    private static final Logger logger = LoggerFactory.getLogger(ZookeeperUtils.class);

    public static PathChildrenCache getPathChildrenCache(CuratorFramework client, String path)
    {
        return getPathChildrenCache(client, path, false, null);
    }

    public static PathChildrenCache getPathChildrenCache(CuratorFramework client, String path, boolean cacheData)
    {
        return getPathChildrenCache(client, path, cacheData, null);
    }

    public static PathChildrenCache getPathChildrenCache(CuratorFramework client, String path, boolean cacheData, PathChildrenCacheListener listener)
    {
        // With cacheData true, each child's data is kept along with its path, so ChildData.getData
        // is filled in.
        PathChildrenCache cache = new PathChildrenCache(client, path, cacheData);
        if (listener != null)
            cache.getListenable().addListener(listener);
        try {
            // BUILD_INITIAL_CACHE loads the current children before start returns, so
            // getCurrentData is filled right away. If start throws, the cache is still returned.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            logger.error("Failed to create PathChildrenCache for {}", path, e);
        }
        return cache;
    }

    public static void closePathChildrenCache(PathChildrenCache pathChildrenCache)
    {
        // A null cache is ignored, so callers may pass one that was never created.
        if (pathChildrenCache != null) {
            try {
                pathChildrenCache.close();
            } catch (IOException e) {
                logger.error("IOException in closing pathChildrenCache {}", e);
            }
        }
    }

    public static byte[] getData(CuratorFramework client, String path)
    {
        try {
            return client.getData().forPath(path);
        }
        catch (Exception e) {
            logger.error("Failed to get data for {}", path, e);
            // Callers must check for null, which also stands for any read failure such as a
            // missing node.
            return null;
        }
    }

    public static List<String> getChildren(CuratorFramework client, String path)
    {
        try {
            return client.getChildren().forPath(path);
        }
        catch (Exception e) {
            logger.error("Failed to get children for {}", path, e);
            // Failure yields null here, whereas ZkHelper.getChildren yields an empty list.
            return null;
        }
    }


}
