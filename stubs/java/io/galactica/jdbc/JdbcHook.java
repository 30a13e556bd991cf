/*
 * Stand-in for the cluster maker's client library, which no registry serves: the hook that hands
 * out the ZooKeeper URL helper and the driver's error classification.
 */
package io.galactica.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JdbcHook {

    private static final JdbcHook INSTANCE = new JdbcHook();

    private final Driver driver = new Driver();

    private final IZookeeperUrlExtract zookeeper = new IZookeeperUrlExtract() {
        @Override
        public boolean isZookeeperUrl(String url) {
            return url != null && url.toLowerCase(Locale.ROOT).contains("servicediscoverymode=zookeeper");
        }

        @Override
        public List<String> getHostsList(String url) {
            String quorum = url.startsWith(Driver.PREFIX) ? url.substring(Driver.PREFIX.length()) : url;
            int slash = quorum.indexOf('/');
            List<String> hosts = new ArrayList<>();
            for (String host : (slash >= 0 ? quorum.substring(0, slash) : quorum).split(",")) {
                hosts.add(host.split(":")[0].trim());
            }
            return hosts;
        }
    };

    public static JdbcHook getInstance() {
        return INSTANCE;
    }

    public IZookeeperUrlExtract getZookeeper() {
        return zookeeper;
    }

    public Driver getDriver() {
        return driver;
    }
}
