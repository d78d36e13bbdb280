/*
 * Hands out the name of a child node under a watched ZooKeeper path, cycling through the children
 * in turn. The constructor builds and starts a PathChildrenCache through ZookeeperUtils and
 * registers this object as its listener. getHost goes through getChild to roundRobinChild, which
 * reads the cache's current snapshot and advances an index shared by all callers. close shuts the
 * cache down.
 */
package com.ralnoren.utils.zookeeper;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;

public class ServiceLocator implements PathChildrenCacheListener
{

    private final PathChildrenCache pathChildrenCache;
    private final MODE mode;
    /**
     * Position of the next child to hand out; it is reset to 0 once it reaches the current child
     * count, which also covers children removed since the last call.
     */
    private int rrIndex=0;

    public ServiceLocator(CuratorFramework zkClient, String path) {
        this(zkClient, path, MODE.ROUND_ROBIN);
    }

    public ServiceLocator(CuratorFramework zkClient, String path, MODE mode) {
        this.mode = mode;
        pathChildrenCache = ZookeeperUtils.getPathChildrenCache(zkClient, path, true, this);
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent evt) throws Exception {
        // The cache keeps its snapshot current on its own, so getHost sees added and removed
        // children even though this callback only prints.
        System.out.println("childEvent in zkLoadBalancer");
    }

    public String getHost() {
        String path = null;
        ChildData child = getChild();
        if (child != null) {
            path = child.getPath();
            // Keeps only the last path segment, so "/services/hostA" becomes "hostA"; with no
            // children the method returns null.
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        return path;
    }

    // Every mode currently selects children in round-robin order.
    private ChildData getChild() {
        ChildData data = null;
        switch(mode) {
            case ROUND_ROBIN:
                data = roundRobinChild();
                break;
            default:
                data = roundRobinChild();
                break;
        }
        return data;
    }

    /**
     * Synchronized so that concurrent callers never read and increment rrIndex at the same time.
     * With three children, calls return indexes 0, 1 and 2; the fourth call finds rrIndex 3 >= 3
     * and starts again at 0.
     */
    private synchronized ChildData roundRobinChild() {
        List<ChildData> children = pathChildrenCache.getCurrentData();
        if (children.isEmpty()) return null;
        if (rrIndex >= children.size()) rrIndex = 0;
        return children.get(rrIndex++);
    }

    public enum MODE {
        ROUND_ROBIN,
        RANDOM,
        LEAST_LOADED
    }

    public void close() {
        try {
            pathChildrenCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
