/*
 * Holds a ZooKeeper lock on one path through Curator's InterProcessSemaphoreMutex, starting the
 * shared client first if it is still LATENT. The two-argument constructor creates the mutex and
 * adds a connection listener that acquires it again after a lost session. The one-argument
 * constructor leaves the mutex null until tryLock supplies a path. lock blocks until the lock is
 * held, lockNonBlocking does the same on a new thread, and tryLock switches to a new path with a
 * timeout. The locked flag is separate from the mutex state and is set only by callers.
 */
package com.ralnoren.utils.zookeeper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKLock
{
    private static Logger logger = LoggerFactory.getLogger(ZKLock.class);
    private String lockPath;
    private InterProcessSemaphoreMutex lock;
    private final CuratorFramework zkClient;
    private boolean locked;


    public ZKLock(CuratorFramework zkClient, String lockPath)
    {
        this.lockPath = lockPath;
        // Synchronizing on the client keeps two locks built at once for the same client from both
        // seeing LATENT and both calling start.
        synchronized(zkClient)
        {
            if (zkClient.getState() == CuratorFrameworkState.LATENT) {
                zkClient.start();
            }
        }
        this.zkClient = zkClient;
        // A RECONNECTED event after a LOST session makes the current lock acquire again if it was
        // held. This blocks the listener thread until it succeeds, and failures are only logged.
        AtomicBoolean sessionLost = new AtomicBoolean();
        this.zkClient.getConnectionStateListenable().addListener((client, state) -> {
            if (state == ConnectionState.LOST) {
                sessionLost.set(true);
            }
            // The lambda reads the lock field when the event fires, so a mutex that tryLock has
            // swapped in later is the one acquired again.
            if (state == ConnectionState.RECONNECTED && sessionLost.getAndSet(false) && lock != null && lock.isAcquiredInThisProcess())
            {
                try {
                    lock.acquire();
                }
                catch (Exception e) {
                    logger.warn("Error when relocking after reconnecting", e);
                }
            }
        });
        // The mutex is created only after the listener is registered; until then lock is null and
        // the listener skips.
        lock = new InterProcessSemaphoreMutex(zkClient, lockPath);
    }

    public ZKLock(CuratorFramework zkClient)
    {
        if (zkClient.getState() == CuratorFrameworkState.LATENT) {
            zkClient.start();
        }
        this.zkClient = zkClient;
    }

    public void lock() {
        logger.info("Trying to lock on " + lockPath);
        try {
            // A lock built with the one-argument constructor, before any tryLock call, has no
            // mutex, and this method then only logs.
            if (lock != null) {
                // InterProcessSemaphoreMutex is not reentrant, so a holder that called acquire
                // again would block on itself.
                if (!lock.isAcquiredInThisProcess())
                {
                    lock.acquire();
                    logger.info("Locked " + lockPath + " " + lock.isAcquiredInThisProcess());
                }
            }
        }
        catch (Exception e) {
            // Checked exceptions from acquire reach the caller unchecked.
            throw new RuntimeException(e);
        }

    }

    /**
     * Gives up any mutex already held, rebinds this object to the new path, and returns false if
     * the lock is not obtained within the timeout; release and acquire errors propagate.
     */
    public boolean tryLock(String lockPath, long time, TimeUnit unit) throws Exception
    {
        if (lock != null && lock.isAcquiredInThisProcess()) {
            lock.release();
        }
        lock = new InterProcessSemaphoreMutex(zkClient, lockPath);
        this.lockPath = lockPath;
        return lock.acquire(time, unit);
    }

    public void lockNonBlocking() {
        logger.info("Trying nonblocking lock " + lockPath);
        // The caller gets no result back; it learns the outcome by polling isLockObtained.
        Thread t = new Thread(() -> {
            lock();
        }, "ZKLock");
        t.start();
    }

    public boolean isLockObtained() {
        return lock.isAcquiredInThisProcess();
    }

    public void release()
    {
        try {
            if (lock != null && lock.isAcquiredInThisProcess()) {
                lock.release();
                logger.info("Released lock " + lockPath);
            }
        }
        catch (Exception e) {
            logger.error("Error while releasing the lock", e);
        }
    }

    public static void main(String args[]) throws Exception
    {
        // Retries failed ZooKeeper operations with exponential backoff from a 1000 ms base sleep,
        // up to 10 times.
        CuratorFramework client = CuratorFrameworkFactory.newClient("localhost:2181", new ExponentialBackoffRetry(1000, 10));
        ZKLock lock = new ZKLock(client);
        boolean locked = false;
        // Each attempt waits up to 5 seconds, and the loop repeats until the lock is obtained.
        while (!locked) {
            locked = lock.tryLock("/bjn/indigo/locks/queues/queue1", 5, TimeUnit.SECONDS);
        }
        // Reports whether the lock is still held every 3 seconds for 10000 rounds before releasing
        // it.
        for (int i = 0; i<10000; i++) {
            System.out.println(lock.isLockObtained());
            Thread.sleep(3000);
        }
        lock.release();
        client.close();
    }

    public InterProcessSemaphoreMutex getLock() {
        return lock;
    }

    public String getLockPath() {
        return lockPath;
    }

    /**
     * Reflects only what setLocked stored; ZkHelper.lockSome sets it to mark locks that were
     * acquired.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
