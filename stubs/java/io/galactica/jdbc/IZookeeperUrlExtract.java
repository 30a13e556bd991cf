/*
 * Stand-in for the cluster maker's client library, which no registry serves: the ZooKeeper URL
 * helper the console calls.
 */
package io.galactica.jdbc;

import java.util.List;

public interface IZookeeperUrlExtract {

    /**
     * True for a URL whose parameters ask for ZooKeeper service discovery.
     */
    boolean isZookeeperUrl(String url);

    /**
     * Host names of the URL's ZooKeeper quorum, in order, without their ports.
     */
    List<String> getHostsList(String url);
}
