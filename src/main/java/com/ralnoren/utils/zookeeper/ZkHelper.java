/*
 * Wraps a Curator client, started on construction, for simple reads and for acquiring some number
 * out of a group of locks. lockSome starts one thread per lock; each thread blocks in ZKLock.lock
 * and then, under a shared monitor, marks its lock and tells the listener, unless selection has
 * already finished. The caller waits on a latch sized to the number of locks needed, keeps up to
 * that many marked locks, cancels the unmarked ones and releases the surplus. The async variants
 * run the same work on a new thread, and lockSomeItems first builds a ZKLock for each
 * prefix-plus-item path.
 */
package com.ralnoren.utils.zookeeper;

import com.ralnoren.utils.MetaUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkHelper
{
    private final CuratorFramework zkClient;
    private static Logger logger = LoggerFactory.getLogger(ZkHelper.class);

    public ZkHelper(CuratorFramework zkClient) {
        this.zkClient = zkClient;
        if (zkClient.getState() != CuratorFrameworkState.STARTED) {
            zkClient.start();
        }
    }

    public CuratorFramework getZkClient()
    {
        return zkClient;
    }

    public byte[] getData(String path)
    {
        try {
            return zkClient.getData().forPath(path);
        }
        catch (Exception e) {
            logger.error("Failed to get data for {}", path, e);
            return null;
        }
    }

    public List<String> getChildren(String path)
    {
        try {
            return zkClient.getChildren().forPath(path);
        }
        catch (Exception e) {
            logger.error("Failed to get children for {}", path, e);
            // Failure yields an empty list here, whereas ZookeeperUtils.getChildren yields null.
            return Collections.emptyList();
        }
    }

    public void cancelAll(Collection<ZKLock> locks) {
        // Used on locks that were never marked, whose threads may still be blocked inside acquire;
        // each lock is passed with a fixed member-path expression to
        // MetaUtil.runNestedMethodsSilently.
        locks.forEach(l -> MetaUtil.runNestedMethodsSilently(l, "$lock..$semaphore..$lock..$internals..~notifyFromWatcher;;$lock..release"));
    }

    public void lockSomeAsync(Map<String, ZKLock> locks, int count, LockListener listener) {
        new Thread(() -> lockSome(locks, count, listener)).start();
    }

    public void lockSomeItemsAsync(String pathPrefix, List<String> items, int count, LockListener listener) {
        new Thread(() -> lockSomeItems(pathPrefix, items, count, listener)).start();
    }

    public Map<String, ZKLock> lockSomeItems(String pathPrefix, List<String> items, int count, LockListener listener) {
        // Keys and lock paths are pathPrefix plus the item. Collectors.toMap throws
        // IllegalStateException on a duplicate item.
        return lockSome(items.stream().collect(Collectors.toMap(i -> pathPrefix+i, i -> new ZKLock(zkClient, pathPrefix + i))), count, listener);
    }

    // Tries all given locks in parallel, keeps up to count of the obtained ones and releases or cancels the rest.
    public Map<String, ZKLock> lockSome(Map<String, ZKLock> locks, int count, LockListener listener)
    {
        Map<String,ZKLock> requiredLocks = new HashMap<>();
        // A shared monitor that orders each thread's marking step against the caller's final
        // selection.
        Object lock = "lock";
        int locksNeeded = count;
        AtomicBoolean allDone = new AtomicBoolean();

        // The count is capped at the number of locks, so a count of 5 with 3 locks sets a latch of
        // 3.
        if (locks.size() < count)
            locksNeeded = locks.size();

        // Every thread counts down in its finally block, failed ones included. With 4 locks and a
        // count of 2, the caller resumes after any two threads finish, whether or not they
        // acquired their locks.
        CountDownLatch latch = new CountDownLatch(locksNeeded);
        for (String path:locks.keySet()) {
            locks.put(path, locks.get(path));
            new Thread() {
                @Override
                public void run() {
                    try {
                        // A thread that starts after the latch has reached zero skips locking
                        // entirely.
                        if (latch.getCount() > 0)
                        {
                            locks.get(path).lock();
                            synchronized (lock) {
                                // A lock acquired after selection has finished is released at
                                // once, because nobody would ever return or release it otherwise.
                                if (allDone.get()) {
                                    locks.get(path).release();
                                } else if (locks.get(path).isLockObtained()) {
                                    locks.get(path).setLocked(true);
                                    if (listener != null) {
                                        listener.lockObtained(path, locks.get(path));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    finally {
                        latch.countDown();
                    }

                }
            }.start();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            // Only marked locks qualify, and limit keeps at most locksNeeded of them. When more
            // were marked, HashMap iteration order decides which ones stay.
            requiredLocks.putAll(EntryStream.of(locks).filter(e -> e.getValue().isLocked()).limit(locksNeeded).toMap());
            // Unmarked locks outside the selection may still have threads waiting in acquire, so
            // they are cancelled rather than released.
            cancelAll(EntryStream.of(locks).filter(e -> !requiredLocks.containsKey(e.getKey())).values().filter(l->!l.isLocked()).collect(Collectors.toList()));
            // Marked locks beyond the limit are reported to the listener and then released; their
            // locked flag stays true.
            EntryStream.of(locks).filter(e -> !requiredLocks.containsKey(e.getKey())).values().filter(l->l.isLocked()).forEach(l-> {
                if (listener != null) {
                    listener.lockReleased(l.getLockPath(), l);
                }
                l.release();
            });
            // Set inside the monitor, so any thread that takes the monitor afterwards releases its
            // lock instead of marking it.
            allDone.set(true);
        }
        // May hold fewer than count locks if acquisitions failed or threads were interrupted.
        return requiredLocks;
    }

    /**
     * lockObtained runs on a locking thread while it holds the shared monitor; lockReleased runs
     * on the thread that called lockSome.
     */
    public interface LockListener {
        void lockObtained(String path, ZKLock lock);
        void lockReleased(String path, ZKLock lock);
    }
}
