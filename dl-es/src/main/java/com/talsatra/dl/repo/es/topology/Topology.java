/*
 * Holds an immutable picture of a search cluster: its name and an ordered set of host-and-port
 * nodes. A Builder gathers them and build freezes the set. The equivalence compares the name and
 * the node order, and multilineToString gives an indented rendering.
 */
package com.talsatra.dl.repo.es.topology;

import com.talsatra.dl.core.base.MultilineToStringHelper;
import com.talsatra.dl.core.base.ToStringFunction;
import com.google.common.base.Equivalence;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.net.HostAndPort;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Topology {

  private final String clusterName;
  private final ImmutableSet<HostAndPort> nodes;

  private Topology(Builder b) {
    this.clusterName = Objects.requireNonNull(b.clusterName);
    // ImmutableSet.copyOf keeps the builder's insertion order; a builder with no clusterName set
    // throws NullPointerException here.
    this.nodes = ImmutableSet.copyOf(Objects.requireNonNull(b.nodes));
  }

  public String getClusterName() {
    return clusterName;
  }

  public ImmutableSet<HostAndPort> getNodes() {
    return nodes;
  }

  public ImmutableSet<HostAndPort> getNodesFiltered(Predicate<HostAndPort> p) {
    return ImmutableSet.copyOf(Iterables.filter(nodes, p));
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String clusterName;
    /**
     * A LinkedHashSet, so a repeated node is kept once at its first position.
     */
    private Set<HostAndPort> nodes = new LinkedHashSet<>();

    private Builder() {
    }

    public Builder clusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    /**
     * Each call adds to the nodes from earlier calls rather than replacing them.
     */
    public Builder nodes(HostAndPort... nodes) {
      this.nodes.addAll(Arrays.asList(nodes));
      return this;
    }

    public Topology build() {
      return new Topology(this);
    }
  }

  // Equivalence
  // ---------------------------------------------

  private static final Equivalence<Topology> fullEquality = new Equivalence<Topology>() {
    @Override
    protected boolean doEquivalent(Topology a, Topology b) {
      // pairwise compares the two sets element by element in iteration order, so the same nodes
      // listed in a different order are not equivalent.
      return Objects.equals(a.clusterName, b.clusterName) && Equivalence.equals().<HostAndPort>pairwise().equivalent(a.nodes, b.nodes);
    }

    @Override
    protected int doHash(Topology t) {
      // Set hashes ignore order, so equivalent topologies still hash alike.
      return Objects.hash(t.clusterName, t.nodes);
    }
  };

  public static Equivalence<Topology> fullEquality() {
    return fullEquality;
  }

  // ToString
  // ---------------------------------------------

  private static class TopologyMultilineToStringFunction extends ToStringFunction<Topology> {
    /**
     * Passed to MultilineToStringHelper.of as the rendering's indentation.
     */
    private final int indent;

    public TopologyMultilineToStringFunction(int indent) {
      this.indent = indent;
    }

    @Override
    public String doToString(Topology t) {
      return MultilineToStringHelper.of(t, indent)
          .add("clusterName", t.clusterName)
          .add("nodes", t.nodes)
          .toString();
    }
  }

  public static ToStringFunction<Topology> multilineToString(int indent) {
    return new TopologyMultilineToStringFunction(indent);
  }

}
