/*
 * Prefix tree built over dotted field paths. The root has a null name; each child is keyed by one
 * path segment but named with the full path up to that segment, and the node for a complete path
 * holds that path's query builders. Paths are added only through the root, and
 * CriteriaToQueryBuilder then walks the tree to nest queries that share a prefix.
 */
package com.talsatra.dl.repo.es;

import com.google.common.base.Splitter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * Tree node used internally in {@link CriteriaToQueryBuilder} to group {@link QueryBuilder} objects by common enclosing {@code nested} queries.
 */
final class EsQueryNode {
  private final String name;
  /**
   * Insertion order is kept, so the output follows the order in which fields were first added.
   */
  private final Map<String, EsQueryNode> children;
  /**
   * A node created for a complete path stores the caller's collection itself; inner nodes get
   * their own empty set.
   */
  private final Collection<QueryBuilder> queryBuilders;

  private EsQueryNode(String name, Collection<QueryBuilder> queryBuilders) {
    this.name = name;
    this.children = new LinkedHashMap<>();
    this.queryBuilders = queryBuilders;
  }

  private EsQueryNode(String name) {
    this(name, new LinkedHashSet<>());
  }

  public static EsQueryNode constructRoot() {
    return new EsQueryNode(null);
  }

  public String getName() {
    return name;
  }

  public Map<String, EsQueryNode> getChildren() {
    return children;
  }

  public Collection<QueryBuilder> getQueryBuilders() {
    return queryBuilders;
  }

  /**
   * A null name marks the root, and any node created from a field path has a non-null name.
   */
  public boolean isRoot() {
    return name == null;
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  public void addQueryBuilders(String fieldPath, Collection<QueryBuilder> queryBuilders) {
    // Can only add at root node
    if (!isRoot()) {
      throw new UnsupportedOperationException("This method may only be called on a root node. Current node's name:" + name);
    }

    // Example: a.b.c walks or creates nodes named a, a.b and a.b.c, and the builders attach to
    // a.b.c.
    List<String> nodeNames = Splitter.on('.').splitToList(fieldPath);
    EsQueryNode currentNode = this;
    for (int i = 0; i < nodeNames.size(); i++) {
      String name = nodeNames.get(i);
      String newNodeName = currentNode.isRoot() ? name : (currentNode.name + "." + name);
      // An existing node is reused as it is, so builders are attached only when this call creates
      // the final node.
      if (!currentNode.children.containsKey(name)) {
        final EsQueryNode newNode;
        if (i == nodeNames.size() - 1) { // last node
          newNode = new EsQueryNode(newNodeName, queryBuilders);
        } else {
          newNode = new EsQueryNode(newNodeName);
        }
        currentNode.children.put(name, newNode);
      }
      currentNode = currentNode.children.get(name);
    }
  }

  @Override
  public String toString() {
    return "EsQueryNode{" + "name='" + name + '\'' + ", children=" + children + ", queryBuilders=" + queryBuilders + '}';
  }
}
