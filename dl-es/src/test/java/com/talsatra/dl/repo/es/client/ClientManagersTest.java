/*
 * Checks that each client manager can reach the test node: a REST client with and without a
 * sniffer, a REST client with socket timeouts, and a transport client. Every manager is closed
 * twice, so the test fails if a repeated close throws.
 */
package com.talsatra.dl.repo.es.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talsatra.dl.repo.es.EsTestNode;
import com.talsatra.dl.repo.es.client.transport.TransportClientManagerImpl;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.elasticsearch.Version;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

public class ClientManagersTest {

  /**
   * The node must report the same version as the client library's Version.CURRENT. The finally
   * block closes the manager twice to show that a second close is accepted.
   */
  private static void assertAnswers(ClientManager manager) throws IOException {
    try {
      assertEquals(Version.CURRENT.toString(), manager.get().info(RequestOptions.DEFAULT).getVersion().getNumber());
    } finally {
      manager.close();
      manager.close();
    }
  }

  @Test
  public void restClientWithAndWithoutSnifferAnswers() throws IOException {
    // The second argument is null, so no socket timeout is given; the boolean switches sniffing on
    // or off.
    assertAnswers(new RestClientManager(ImmutableSet.of(EsTestNode.httpAddress()), null, false));
    assertAnswers(new RestClientManager(ImmutableSet.of(EsTestNode.httpAddress()), null, true));
  }

  @Test
  public void restClientSocketTimeoutApplies() throws IOException {
    // A 10_000 ms socket timeout still lets an ordinary info request through.
    assertAnswers(new RestClientManager(ImmutableSet.of(EsTestNode.httpAddress()), 10_000, false));
    // A 300 ms socket timeout; try-with-resources closes the manager even when the expected
    // exception is thrown.
    try (RestClientManager manager = new RestClientManager(ImmutableSet.of(EsTestNode.httpAddress()), 300, false)) {
      // The node holds this request for 5 s, longer than the socket timeout.
      manager.get().getLowLevelClient().performRequest(new Request("GET", "/_cluster/health?wait_for_nodes=9&timeout=5s"));
      fail("no socket timeout");
    } catch (SocketTimeoutException expected) {
    }
  }

  @Test
  public void transportClientAnswersOnTheTransportPort() {
    // The cluster.name setting must match the node's "es-node".
    TransportClientManagerImpl manager = new TransportClientManagerImpl(Settings.builder().put("cluster.name", "es-node").build(),
        ImmutableSet.of(new InetSocketAddress("127.0.0.1", EsTestNode.transportPort())));
    try {
      assertEquals("es-node", manager.get().admin().cluster().prepareHealth().get().getClusterName());
    } finally {
      manager.close();
      manager.close();
    }
  }
}
