/*
 * Checks how TopologyXmlLoader turns topology XML into a cluster name and a node list, including
 * the defaults, the filling-in of missing hosts and ports, and the refusal of a repeated host and
 * port.
 */
package com.talsatra.dl.repo.es.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TopologyXmlLoaderTest {

  /**
   * Node lists are compared through their toString form, for example "[h1:9201, h2:9202]".
   */
  private static void assertTopology(String clusterName, String nodes, Topology t) {
    assertEquals(clusterName, t.getClusterName());
    assertEquals(nodes, t.getNodes().toString());
  }

  @Test
  public void defaultTopology() {
    Topology t = TopologyXmlLoader.getDefaultTopology();
    assertTopology("talsatra-search-cluster", "[localhost:9200]", t);
    Topology parsed = TopologyXmlLoader.getTopology(new ByteArrayInputStream("<topology/>".getBytes(StandardCharsets.UTF_8)));
    // An empty <topology/> parses to a topology fully equal to the default one.
    assertTrue(Topology.fullEquality().equivalent(t, parsed));
  }

  @Test
  public void explicitServersAndPorts() {
    // Each server's own httpPort takes the place of the cluster's 9300.
    assertTopology("c1", "[h1:9201, h2:9202]", TopologyXmlLoader.getTopology("<topology><search-cluster name=\"c1\" httpPort=\"9300\">"
        + "<search-server host=\"h1\" httpPort=\"9201\"/><search-server host=\"h2\" httpPort=\"9202\"/></search-cluster></topology>"));
  }

  @Test
  public void missingHostsAndPortsArePicked() {
    // A missing host becomes localhost. Missing ports start at the cluster port and step past any
    // repeat of the same host: the two localhost servers get 9300 and 9301, while h3 can still use
    // 9300.
    assertTopology("talsatra-search-cluster", "[localhost:9300, localhost:9301, h3:9300]", TopologyXmlLoader.getTopology(
        "<topology><search-cluster httpPort=\"9300\"><search-server/><search-server/><search-server host=\"h3\"/></search-cluster></topology>"));
    // A cluster with no servers yields a single localhost node on the cluster port.
    assertEquals(ImmutableList.of(HostAndPort.fromParts("localhost", 9400)), TopologyXmlLoader.getTopology(
        "<topology><search-cluster httpPort=\"9400\"/></topology>").getNodes().asList());
  }

  @Test
  public void repeatedHostAndPortIsRefused() {
    try {
      // Two servers with the same host and port raise IllegalArgumentException.
      TopologyXmlLoader.getTopology("<topology><search-cluster>"
          + "<search-server host=\"h\" httpPort=\"9201\"/><search-server host=\"h\" httpPort=\"9201\"/></search-cluster></topology>");
      fail("repeated host and port accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}
