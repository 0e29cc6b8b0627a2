/*
 * Builds and owns an Elasticsearch high-level REST client for a fixed set of hosts, with optional
 * basic credentials, socket timeout and node sniffing. The constructor assembles a low-level
 * RestClientBuilder and wraps its HTTP client configuration in a tracing callback that uses
 * RestClientTracer over the global tracer. It then builds the high-level client from that builder.
 * get hands out the client, and close releases the sniffer and then the client. close is
 * synchronized and guarded by isClosed, so calls after a successful close do nothing.
 */
package com.talsatra.dl.repo.es.client;

import com.google.common.base.Preconditions;

import io.opentracing.Tracer;
import io.opentracing.contrib.elasticsearch.common.TracingHttpClientConfigCallback;
import io.opentracing.util.GlobalTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;
import org.elasticsearch.client.sniff.SniffOnFailureListener;
import org.elasticsearch.client.sniff.Sniffer;

public class RestClientManager implements ClientManager {
  private static final Logger LOG = Logger.getLogger(RestClientManager.class);
  private final RestHighLevelClient client;
  private Sniffer sniffer;
  private boolean isClosed = false;

  public RestClientManager(Set<InetSocketAddress> addresses, Integer socketTimeout,
      boolean useSniffer) {
    this(addresses, null, socketTimeout, useSniffer);
  }

  public RestClientManager(Set<InetSocketAddress> addresses, String password, Integer socketTimeout,
      boolean useSniffer) {
    // At least one address is required; a null or empty set fails with IllegalArgumentException
    // before any client is built.
    Preconditions.checkArgument(addresses != null && !addresses.isEmpty());
    List<HttpHost> hosts = new ArrayList<>();
    addresses.forEach(e -> hosts.add(new HttpHost(e.getAddress(), e.getPort())));
    SniffOnFailureListener sniffOnFailureListener = new SniffOnFailureListener();
    Tracer tracer = new RestClientTracer(GlobalTracer.get());

    // Runs when the HTTP client is built. It adds basic credentials for any host and scope only
    // when a password was given, and it always turns on TCP keep-alive.
    RestClientBuilder.HttpClientConfigCallback clientBuilder = (httpClientBuilder) -> {
      if (password != null) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
            new UsernamePasswordCredentials("talsatra", password));
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
      return httpClientBuilder.setDefaultIOReactorConfig(
          IOReactorConfig.custom().setSoKeepAlive(true).build());
    };

    // The tracing callback receives the callback above, so requests are traced through tracer
    // while the credential and keep-alive settings still apply.
    RestClientBuilder restClientBuilder = RestClient.builder(hosts.toArray(new HttpHost[]{}))
        .setHttpClientConfigCallback(new TracingHttpClientConfigCallback(tracer, clientBuilder));
    // Without a timeout, the builder keeps the library's default socket timeout.
    if (socketTimeout != null) {
      RestClientBuilder.RequestConfigCallback configBuilder = requestConfigBuilder -> requestConfigBuilder
          .setSocketTimeout(socketTimeout);
      restClientBuilder.setRequestConfigCallback(configBuilder);
    }
    // The failure listener must be registered before the builder is built, but its sniffer can
    // only be created once the client exists. setSniffer links the two afterwards, so node
    // failures trigger a new sniff.
    if (useSniffer) {
      restClientBuilder.setFailureListener(sniffOnFailureListener);
    }
    // API compatibility mode is turned on for the high-level client built here.
    this.client = new RestHighLevelClientBuilder(restClientBuilder.build())
        .setApiCompatibilityMode(true).build();
    if (useSniffer) {
      this.sniffer = Sniffer.builder(this.client.getLowLevelClient()).build();
      sniffOnFailureListener.setSniffer(this.sniffer);
    }
  }

  @SuppressWarnings("SameReturnValue")
  private int getPort() {
    return 9200;
  }

  @Override
  public synchronized void close() {
    // Returns early only after an earlier close succeeded.
    if (isClosed) {
      return;
    }

    LOG.info("Shutting down client");
    try {
      // the sniffer only exists when sniffing was requested
      if (this.sniffer != null) {
        this.sniffer.close();
      }
      // The sniffer is closed first because it was built on this client's low-level client.
      this.client.close();
      // Set only after both closes succeed; on IOException the flag stays false, so a later call
      // tries again.
      isClosed = true;
    } catch (IOException e) {
      LOG.warn("Unable to close client: ", e);
    }
  }

  @Override
  public RestHighLevelClient get() {
    return client;
  }
}
