/*
 * Runs each lock, read, cache and locator helper against a real ZooKeeper: one TestingServer
 * serves the whole class, and a few tests start their own server on port 2181 or with a fast tick.
 * Clients come from latent or client, which record them so closeClients closes them, and restores
 * System.out, after every test. takenByOther checks whether a path is free by locking it from a
 * fresh client with a two-second wait. waitFor polls a condition for up to ten seconds. captureOut
 * lets a test wait for lines the code prints.
 */
package com.ralnoren.utils.zookeeper;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the locks, reads, caches and locator, each against a real ZooKeeper from curator-test.
 */
public class ZookeeperHelpersTest
{
    /**
     * Saved before any test swaps System.out through captureOut, so closeClients can put the real
     * stream back.
     */
    private static final PrintStream STDOUT = System.out;
    /**
     * Shared by every test in the class, so each test works under its own path below /t.
     */
    private static TestingServer server;
    private final List<CuratorFramework> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterClass
    public static void stopServer() {
        CloseableUtils.closeQuietly(server);
    }

    /**
     * Runs after every test, pass or fail; it restores stdout before closing the clients.
     */
    @After
    public void closeClients() {
        System.setOut(STDOUT);
        clients.forEach(CloseableUtils::closeQuietly);
    }

    /**
     * Needs port 2181 free, since ZKLock.main is given no arguments and the assertion shows it
     * uses this local server.
     */
    @Test
    public void mainHoldsQueueLockOnLocalhostAndPrintsTrue() throws Exception {
        try (TestingServer local = new TestingServer(2181)) {
            ByteArrayOutputStream out = captureOut();
            Thread main = new Thread(() -> {
                try {
                    ZKLock.main(new String[0]);
                } catch (Exception e) {
                    // interrupted at the end of the test
                }
            });
            // A daemon thread cannot keep the JVM alive if main never returns.
            main.setDaemon(true);
            main.start();
            // The lock is only probed once main has printed "true", so the probe cannot win the
            // path first.
            waitFor(() -> out.toString().contains("true"));
            assertFalse(takenByOther(local.getConnectString(), "/bjn/indigo/locks/queues/queue1"));
            // Stops main; the catch above swallows what the interrupt raises.
            main.interrupt();
        }
    }

    @Test
    public void lockKeepsOthersOutUntilReleasedAndTwiceDoesNotHang() throws Exception {
        ZKLock lock = new ZKLock(client(), "/t/lock");
        lock.lock();
        // A second lock() by the holder must return rather than wait on its own hold.
        lock.lock();
        assertTrue(lock.isLockObtained());
        assertFalse(takenByOther("/t/lock"));
        lock.release();
        assertTrue(takenByOther("/t/lock"));
    }

    @Test
    public void tryLockFailsWhileHeldElsewhereAndNewPathReleasesOld() throws Exception {
        // Built without a path, so each tryLock names one; taking "/t/try/b" frees "/t/try/a", as
        // the probe after it shows.
        ZKLock lock = new ZKLock(client());
        assertTrue(lock.tryLock("/t/try/a", 2, TimeUnit.SECONDS));
        assertFalse(takenByOther("/t/try/a"));
        assertTrue(lock.tryLock("/t/try/b", 2, TimeUnit.SECONDS));
        assertTrue(takenByOther("/t/try/a"));
    }

    @Test
    public void lockNonBlockingReturnsAtOnceAndLocksLater() throws Exception {
        ZKLock holder = new ZKLock(client(), "/t/background");
        holder.lock();
        ZKLock lock = new ZKLock(client(), "/t/background");
        // holder has the path, so the call can only return before the lock is obtained; waitFor
        // then sees it arrive once holder lets go.
        lock.lockNonBlocking();
        assertFalse(lock.isLockObtained());
        holder.release();
        waitFor(lock::isLockObtained);
    }

    @Test
    public void lockIsTakenAgainAfterSessionLossAndReconnect() throws Exception {
        // A tick of 100 ms lets the session of one second expire while the server is down.
        try (TestingServer fast = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, 100, -1), true)) {
            // The session timeout is 1000 ms and the connection timeout 1000 ms, with one retry
            // after 100 ms.
            CuratorFramework client = CuratorFrameworkFactory.newClient(fast.getConnectString(), 1000, 1000, new RetryOneTime(100));
            clients.add(client);
            new ZKLock(client, "/t/relock/held").lock();
            // Created but never locked.
            new ZKLock(client, "/t/relock/idle");
            ZKLock done = new ZKLock(client, "/t/relock/done");
            done.lock();
            // Locked and released before the outage, so it is not held when the session goes.
            done.release();
            fast.stop();
            // Three seconds down is three times the one-second session, so the restarted server
            // ends that session.
            Thread.sleep(3000);
            fast.restart();
            // the server expires the old session and its lease; without the relock the path is free
            Thread.sleep(3000);
            assertFalse(takenByOther(fast.getConnectString(), "/t/relock/held"));
            // locks not held when the session went are not taken
            assertTrue(takenByOther(fast.getConnectString(), "/t/relock/idle"));
            assertTrue(takenByOther(fast.getConnectString(), "/t/relock/done"));
        }
        // a reconnect that keeps the session keeps the lease, so nothing is acquired again
        CuratorFramework kept = client();
        // Synchronized because Curator calls the listener on its own thread while the test thread
        // reads the list.
        List<ConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        kept.getConnectionStateListenable().addListener((c, state) -> states.add(state));
        ZKLock held = new ZKLock(kept, "/t/relock/kept");
        held.lock();
        // The quick restart lets the client reconnect with the same session, so it reports
        // RECONNECTED.
        server.restart();
        waitFor(() -> states.contains(ConnectionState.RECONNECTED));
        held.release();
        assertTrue(takenByOther("/t/relock/kept"));
    }

    /**
     * "e" is held elsewhere, so only a, b, c and d can be had, and three of them are kept. Any
     * lock obtained beyond the three must be released and reported, and the lock still waiting on
     * "e" must be cancelled.
     */
    @Test
    public void lockSomeItemsKeepsCountReleasesExtrasAndCancelsWaiters() throws Exception {
        ZKLock other = new ZKLock(client(), "/t/items/e");
        other.lock();
        List<String> obtained = Collections.synchronizedList(new ArrayList<>());
        List<String> released = Collections.synchronizedList(new ArrayList<>());
        // The keys of the result are full paths, the prefix joined to the item, such as
        // "/t/items/a".
        Map<String, ZKLock> got = new ZkHelper(client()).lockSomeItems("/t/items/", Arrays.asList("a", "b", "c", "d", "e"), 3, recorder(obtained, released));

        assertEquals(3, got.size());
        assertFalse(got.containsKey("/t/items/e"));
        for (Map.Entry<String, ZKLock> e : got.entrySet()) {
            assertTrue(e.getValue().isLocked() && e.getValue().isLockObtained());
            assertTrue(obtained.contains(e.getKey()));
        }
        // Obtained minus kept is the set of extras, and it must match released. For example, if
        // four were obtained and three kept, one path appears in both obtained and released.
        Set<String> extra = new HashSet<>(obtained);
        extra.removeAll(got.keySet());
        assertEquals(extra, new HashSet<>(released));
        // Every item not kept must be free for a fresh client.
        for (String item : Arrays.asList("a", "b", "c", "d")) {
            if (!got.containsKey("/t/items/" + item)) {
                assertTrue(takenByOther("/t/items/" + item));
            }
        }
        // the lock still waiting on "e" lets go as soon as it gets it
        other.release();
        assertTrue(takenByOther("/t/items/e"));
        // The waiter's lockObtained is never called, so "e" never shows up in obtained.
        assertFalse(obtained.contains("/t/items/e"));
    }

    /**
     * A count of 5 against two locks returns both, and a null listener is accepted.
     */
    @Test
    public void lockSomeWithCountAboveSizeLocksAll() {
        Map<String, ZKLock> locks = new HashMap<>();
        locks.put("/t/some/a", new ZKLock(client(), "/t/some/a"));
        locks.put("/t/some/b", new ZKLock(client(), "/t/some/b"));
        assertEquals(locks.keySet(), new ZkHelper(client()).lockSome(locks, 5, null).keySet());
    }

    /**
     * "/t/async/a" is free and "/t/async/b" is held, so with a count of 2 the first call keeps
     * waiting for "b". The second call asks for one of one lock, "c".
     */
    @Test
    public void asyncFormsReturnAtOnceAndReportToListener() throws Exception {
        ZKLock other = new ZKLock(client(), "/t/async/b");
        other.lock();
        List<String> obtained = Collections.synchronizedList(new ArrayList<>());
        ZkHelper helper = new ZkHelper(client());
        // Obtained and released both go to one list, so waitFor only checks that the paths
        // appeared.
        helper.lockSomeItemsAsync("/t/async/", Arrays.asList("a", "b"), 2, recorder(obtained, obtained));
        Map<String, ZKLock> locks = new HashMap<>();
        locks.put("/t/async/c", new ZKLock(client(), "/t/async/c"));
        helper.lockSomeAsync(locks, 1, recorder(obtained, obtained));
        waitFor(() -> obtained.containsAll(Arrays.asList("/t/async/a", "/t/async/c")));
        // "b" reaches the listener only after other lets go of it, which shows the async call went
        // on waiting in the background.
        other.release();
        waitFor(() -> obtained.contains("/t/async/b"));
    }

    @Test
    public void cancelAllReleasesHeldLockAndSkipsOthersQuietly() throws Exception {
        ZKLock held = new ZKLock(client(), "/t/cancel/held");
        held.lock();
        // An idle lock and a held lock together: the call must not throw on the idle one.
        new ZkHelper(client()).cancelAll(Arrays.asList(new ZKLock(client(), "/t/cancel/idle"), held));
        assertFalse(held.isLockObtained());
        assertTrue(takenByOther("/t/cancel/held"));
    }

    /**
     * The two helpers differ on a missing path: both return null for data, but
     * ZkHelper.getChildren gives an empty list while ZookeeperUtils.getChildren gives null.
     */
    @Test
    public void readsDataAndChildrenWithMissingPathsAsNullOrEmpty() throws Exception {
        CuratorFramework client = client();
        client.create().creatingParentsIfNeeded().forPath("/t/read/child", "x".getBytes());
        ZkHelper helper = new ZkHelper(client);
        assertArrayEquals("x".getBytes(), helper.getData("/t/read/child"));
        assertArrayEquals("x".getBytes(), ZookeeperUtils.getData(client, "/t/read/child"));
        assertEquals(Collections.singletonList("child"), helper.getChildren("/t/read"));
        assertEquals(Collections.singletonList("child"), ZookeeperUtils.getChildren(client, "/t/read"));
        assertNull(helper.getData("/t/missing"));
        assertNull(ZookeeperUtils.getData(client, "/t/missing"));
        assertEquals(Collections.emptyList(), helper.getChildren("/t/missing"));
        assertNull(ZookeeperUtils.getChildren(client, "/t/missing"));
    }

    @Test
    public void latentClientsAreStarted() {
        // Three unstarted clients, one for each constructor, so each constructor's start is
        // checked separately.
        List<CuratorFramework> latent = Arrays.asList(latent(server.getConnectString()), latent(server.getConnectString()), latent(server.getConnectString()));
        new ZkHelper(latent.get(0));
        new ZKLock(latent.get(1), "/t/latent");
        new ZKLock(latent.get(2));
        latent.forEach(client -> assertEquals(CuratorFrameworkState.STARTED, client.getState()));
    }

    /**
     * The caches are checked at once, without waiting, so each must be filled when it is returned.
     * Only the one built with true keeps node bytes; the plain one holds a null array.
     */
    @Test
    public void pathChildrenCacheIsFilledKeepsDataWhenAskedAndCallsListener() throws Exception {
        CuratorFramework client = client();
        client.create().creatingParentsIfNeeded().forPath("/t/cache/a", "x".getBytes());
        PathChildrenCache plain = ZookeeperUtils.getPathChildrenCache(client, "/t/cache");
        PathChildrenCache withData = ZookeeperUtils.getPathChildrenCache(client, "/t/cache", true);
        List<String> added = Collections.synchronizedList(new ArrayList<>());
        PathChildrenCache listened = ZookeeperUtils.getPathChildrenCache(client, "/t/cache", false, (c, e) -> {
            if (e.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {
                added.add(e.getData().getPath());
            }
        });
        assertEquals(1, plain.getCurrentData().size());
        assertNull(plain.getCurrentData().get(0).getData());
        assertArrayEquals("x".getBytes(), withData.getCurrentData().get(0).getData());
        client.create().forPath("/t/cache/b");
        waitFor(() -> added.contains("/t/cache/b"));
        // The null entry checks that closePathChildrenCache accepts null.
        for (PathChildrenCache cache : Arrays.asList(plain, withData, listened, null)) {
            ZookeeperUtils.closePathChildrenCache(cache);
        }
    }

    @Test
    public void serviceLocatorGoesRoundRobinAndRestartsWhenChildrenGo() throws Exception {
        CuratorFramework client = client();
        // With no service path at all, getHost returns null.
        ServiceLocator none = new ServiceLocator(client, "/t/svc");
        assertNull(none.getHost());
        none.close();
        for (String host : Arrays.asList("host1:80", "host2:80", "host3:80")) {
            client.create().creatingParentsIfNeeded().forPath("/t/svc/" + host);
        }
        ServiceLocator locator = new ServiceLocator(client, "/t/svc", ServiceLocator.MODE.ROUND_ROBIN);
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            hosts.add(locator.getHost());
        }
        // Two full passes over the three hosts in the same order.
        assertEquals(Arrays.asList("host1:80", "host2:80", "host3:80", "host1:80", "host2:80", "host3:80"), hosts);
        // Capture starts before the delete, so the locator's "childEvent in zkLoadBalancer" line
        // is seen when the event arrives.
        ByteArrayOutputStream out = captureOut();
        client.delete().forPath("/t/svc/host3:80");
        waitFor(() -> out.toString().contains("childEvent in zkLoadBalancer"));
        // After a child goes, the rotation starts over at host1 instead of going on to the next
        // host.
        assertEquals("host1:80", locator.getHost());
        locator.close();
    }

    @Test
    public void serviceLocatorHearsNewChildAndHandsItOut() throws Exception {
        CuratorFramework client = client();
        client.create().creatingParentsIfNeeded().forPath("/t/events/host1");
        // No mode is given, and two calls after the new child is heard return host1 and then
        // host2.
        ServiceLocator locator = new ServiceLocator(client, "/t/events");
        ByteArrayOutputStream out = captureOut();
        client.create().forPath("/t/events/host2");
        waitFor(() -> out.toString().contains("childEvent in zkLoadBalancer"));
        assertEquals(Arrays.asList("host1", "host2"), Arrays.asList(locator.getHost(), locator.getHost()));
        locator.close();
    }

    /**
     * Not started; it is recorded so closeClients closes it, and it retries once after 100 ms.
     */
    private CuratorFramework latent(String connectString) {
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new RetryOneTime(100));
        clients.add(client);
        return client;
    }

    private CuratorFramework client() {
        return client(server.getConnectString());
    }

    private CuratorFramework client(String connectString) {
        CuratorFramework client = latent(connectString);
        client.start();
        return client;
    }

    // Whether a lock on a fresh client (of the shared server unless named) gets the path within two seconds; it keeps it.
    private boolean takenByOther(String path) throws Exception {
        return takenByOther(server.getConnectString(), path);
    }

    /**
     * A path held by another client returns false after the two-second wait.
     */
    private boolean takenByOther(String connectString, String path) throws Exception {
        return new ZKLock(client(connectString)).tryLock(path, 2, TimeUnit.SECONDS);
    }

    /**
     * Records the full path of each lock in the list that matches the event.
     */
    private static ZkHelper.LockListener recorder(List<String> obtained, List<String> released) {
        return new ZkHelper.LockListener() {
            @Override
            public void lockObtained(String path, ZKLock lock) {
                obtained.add(path);
            }

            @Override
            public void lockReleased(String path, ZKLock lock) {
                released.add(path);
            }
        };
    }

    private static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println visible to out.toString() at once.
        System.setOut(new PrintStream(out, true));
        return out;
    }

    /**
     * Checks every 50 ms for up to ten seconds, then asserts once more, so a timeout fails the
     * test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
