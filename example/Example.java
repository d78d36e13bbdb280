// The library's example: a ServiceLocator over a few service nodes, then ZkHelper.lockSomeItems.
// Takes the connect string as its first argument, localhost:2181 when none is given; see README.md.
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import com.ralnoren.utils.zookeeper.ServiceLocator;
import com.ralnoren.utils.zookeeper.ZKLock;
import com.ralnoren.utils.zookeeper.ZkHelper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        String connectString = args.length > 0 ? args[0] : "localhost:2181";
        // The client is only built here; its retry policy sleeps from a base of 1000 ms and
        // retries at most three times.
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
        // starts the client
        ZkHelper helper = new ZkHelper(client);

        for (String host : Arrays.asList("host1:8080", "host2:8080", "host3:8080")) {
            // Ephemeral nodes last only as long as this client's session, so the registrations go
            // away with client.close(). creatingParentsIfNeeded makes "/example/services" on the
            // first pass.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath("/example/services/" + host);
        }
        ServiceLocator locator = new ServiceLocator(client, "/example/services");
        for (int i = 0; i < 5; i++) {
            // Five calls over three registered nodes show how the locator picks among them.
            System.out.println("host: " + locator.getHost());
        }

        // Asks for any two of the four items. As the tests show, the returned map is keyed by full
        // path, such as "/example/locks/q1".
        Map<String, ZKLock> locks = helper.lockSomeItems("/example/locks/", Arrays.asList("q1", "q2", "q3", "q4"), 2, new ZkHelper.LockListener() {
            @Override
            public void lockObtained(String path, ZKLock lock) {
                System.out.println("obtained: " + path);
            }

            @Override
            public void lockReleased(String path, ZKLock lock) {
                System.out.println("released: " + path);
            }
        });
        // Sorting the keys makes the printed order stable.
        System.out.println("locked: " + new TreeSet<>(locks.keySet()));

        // The locks are released and the locator is closed before the client, which both of them
        // use.
        locks.values().forEach(ZKLock::release);
        locator.close();
        client.close();
    }
}
