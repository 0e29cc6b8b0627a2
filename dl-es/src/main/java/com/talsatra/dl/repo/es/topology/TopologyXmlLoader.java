/*
 * Reads a cluster topology from XML and turns it into the public Topology. JAXB unmarshals into
 * private mirror classes; the root mirror class is also named Topology, so the public type is
 * written with its full name throughout. build fills missing values from defaults.
 * SearchClusterTopology.init gives each server a host and port and rejects clashing host-and-port
 * pairs before the nodes are copied.
 */
package com.talsatra.dl.repo.es.topology;

import com.talsatra.dl.xml.Jaxb;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public final class TopologyXmlLoader {

  /**
   * Defaults used when the XML leaves out the cluster, its name, its port or a server host.
   */
  private static final String DEFAULT_HOST = "localhost";
  private static final int DEFAULT_PORT = 9200;
  private static final String DEFAULT_CLUSTER_NAME = "talsatra-search-cluster";

  private TopologyXmlLoader() {
    // Hidden
  }

  public static com.talsatra.dl.repo.es.topology.Topology getTopology(InputStream is) {
    // Topology.class here is the private JAXB mirror class, not the public one.
    Jaxb.Unmarshaller<Topology> um = Jaxb.unmarshal(Topology.class);
    Topology t = um.from(is);
    return build(t);
  }

  public static com.talsatra.dl.repo.es.topology.Topology getTopology(String xml) {
    Jaxb.Unmarshaller<Topology> um = Jaxb.unmarshal(Topology.class);
    Topology t = um.from(xml);
    return build(t);
  }

  public static com.talsatra.dl.repo.es.topology.Topology getDefaultTopology() {
    return com.talsatra.dl.repo.es.topology.Topology.builder()
        .clusterName(DEFAULT_CLUSTER_NAME)
        .nodes(HostAndPort.fromParts(DEFAULT_HOST, DEFAULT_PORT))
        .build();
  }

  /**
   * With no search-cluster element the result is one localhost node on 9200, named
   * talsatra-search-cluster.
   */
  private static com.talsatra.dl.repo.es.topology.Topology build(Topology t) {

    if (t.getSearchCluster() == null) {
      return getDefaultTopology();
    }

    // The cluster's httpPort attribute, or 9200 when absent; servers without their own port start
    // counting from it.
    int defaultPort = getDefaultPort(t.getSearchCluster());
    String defaultClusterName = t.getSearchCluster().getName() == null ? DEFAULT_CLUSTER_NAME : t.getSearchCluster().getName();

    // With no search-server elements, a cluster with httpPort 9300, for example, yields the single
    // node localhost:9300.
    if (t.getSearchCluster().getSearchServers() == null || t.getSearchCluster().getSearchServers().isEmpty()) {
      return com.talsatra.dl.repo.es.topology.Topology.builder()
          .clusterName(defaultClusterName)
          .nodes(HostAndPort.fromParts(DEFAULT_HOST, defaultPort))
          .build();
    } else {
      // Must run before the loop below, since it writes the filled-in host and port back onto each
      // server object that the loop reads.
      t.getSearchCluster().init();

      com.talsatra.dl.repo.es.topology.Topology.Builder b = com.talsatra.dl.repo.es.topology.Topology.builder()
          .clusterName(defaultClusterName);

      // Nodes follow the XML order of the search-server elements.
      for (SearchServerTopology sst : t.getSearchCluster().getSearchServers()) {
        b.nodes(HostAndPort.fromParts(sst.getHost(), sst.getHttpPort()));
      }

      return b.build();
    }
  }

  private static int getDefaultPort(SearchClusterTopology sct) {
    return sct.getHttpPort() == null ? DEFAULT_PORT : sct.getHttpPort();
  }

  //
  // JAXB
  // ----------------------------------------------
  @XmlRootElement
  private static class Topology {
    /**
     * Maps the search-cluster child of the root element, which JAXB names topology by default.
     */
    private SearchClusterTopology searchCluster;

    @XmlElement(name = "search-cluster")
    public SearchClusterTopology getSearchCluster() {
      return searchCluster;
    }

    public void setSearchCluster(SearchClusterTopology searchCluster) {
      this.searchCluster = searchCluster;
    }
  }

  private static class SearchClusterTopology {
    private Integer httpPort;
    private String name;
    private List<SearchServerTopology> searchServers;

    @XmlAttribute
    public Integer getHttpPort() {
      return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
      this.httpPort = httpPort;
    }

    @XmlAttribute
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @XmlElement(name = "search-server")
    public List<SearchServerTopology> getSearchServers() {
      return searchServers;
    }

    public void setSearchServers(List<SearchServerTopology> searchServers) {
      this.searchServers = searchServers;
    }

    public void init() {
      Map<String, Set<Integer>> hostToPortsMap = new HashMap<>();

      for (SearchServerTopology searchServer : getSearchServers()) {
        String searchServerHost = searchServer.getHost();
        if (Strings.isNullOrEmpty(searchServerHost)) {
          // An empty or missing host becomes localhost and is written back, so all servers without
          // a host share one port set.
          searchServerHost = "localhost";
          searchServer.setHost(searchServerHost);
        }

        if (!hostToPortsMap.containsKey(searchServerHost)) {
          hostToPortsMap.put(searchServerHost, new HashSet<Integer>());
        }

        Integer searchServerPort = searchServer.getHttpPort();
        if (searchServerPort == null) {
          // Pick the first free port on this host, starting from the cluster default
          searchServerPort = getDefaultPort(this);
          while (hostToPortsMap.get(searchServerHost).contains(searchServerPort)) {
            searchServerPort++;
          }

          // Recording the chosen port means a later server on the same host, explicit or not,
          // cannot take it again.
          hostToPortsMap.get(searchServerHost).add(searchServerPort);
          searchServer.setHttpPort(searchServerPort);
        } else {
          if (!hostToPortsMap.get(searchServerHost).contains(searchServerPort)) {
            hostToPortsMap.get(searchServerHost).add(searchServerPort);
          } else {
            throw new IllegalArgumentException("Multiple search-server elements must not be configured with the same host and port.");
          }
        }
      }
    }
  }

  private static class SearchServerTopology {
    /**
     * Both attributes are optional in the XML; init fills them in before build reads them.
     */
    private Integer httpPort;
    private String host;

    @XmlAttribute
    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    @XmlAttribute
    public Integer getHttpPort() {
      return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
      this.httpPort = httpPort;
    }
  }

}
