/*
 * Holds an immutable query made of an optional projection, optional criteria, required paging info
 * and required options, and renders it as text. Subclasses supply the values through the protected
 * constructor, and the accessors and is/has predicates only read them. Search detection walks the
 * criteria tree depth-first through logical expressions. Equality and hashing use all four fields
 * and are final, so two Query instances of different subclasses with equal fields compare equal.
 */
package com.talsatra.dl.query;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class Query<T>
{
  /**
   * Null means no projection; isProjection and both string forms check for it.
   */
  private final Projection<? extends Column> projection;
  /**
   * May be null; getSearch and both string forms treat null as having no criteria.
   */
  private final Criteria<T> criteria;

  private final PagingInfo pagingInfo;
  private final QueryOptions queryOptions;

  protected Query(Projection<? extends Column> projection, Criteria<T> criteria, PagingInfo pagingInfo, QueryOptions queryOptions)
  {
    this.projection = projection;
    this.criteria = criteria;
    // Paging info and options must be non-null, so hasSort and the options comparison in toString
    // can use them without a null check.
    this.pagingInfo = Preconditions.checkNotNull(pagingInfo);
    this.queryOptions = Preconditions.checkNotNull(queryOptions);
  }

  public Criteria<T> getCriteria()
  {
    return criteria;
  }

  public Projection getProjection()
  {
    return projection;
  }

  public PagingInfo getPagingInfo()
  {
    return pagingInfo;
  }

  public QueryOptions getOptions()
  {
    return queryOptions;
  }

  public boolean hasSort()
  {
    return pagingInfo.hasSort();
  }

  public boolean isProjection()
  {
    return (null != projection);
  }

  public boolean isGrouping()
  {
    // False for a null projection, since instanceof fails on null.
    return projection instanceof Aggregation;
  }

  public boolean hasSearch()
  {
    return hasSearch(getCriteria());
  }

  public static boolean hasSearch(Criteria<?> c)
  {
    return getSearch(c).isPresent();
  }

  public Optional<Search<T>> getSearch()
  {
    return getSearch(getCriteria());
  }

  /**
   * Returns the first Search in depth-first order. A Search root is returned directly, and a
   * LogicalExpression has its conditions tried in list order, recursing into nested expressions.
   * Any other criteria type yields empty. For conditions [x, L(y, s1), s2], where L is a logical
   * expression and s1 and s2 are searches, the result is s1.
   */
  private static <T> Optional<Search<T>> getSearch(Criteria<T> c)
  {
    if (c == null) {
      return Optional.empty();
    }
    if (c instanceof Search) {
      return Optional.of((Search<T>)c);
    }
    if (c instanceof LogicalExpression) {
      LogicalExpression<T> le = (LogicalExpression<T>) c;
      for (Criteria<T> condition : le.getConditions()) {
        Optional<Search<T>> search = getSearch(condition);
        if (search.isPresent()) {
          return search;
        }
      }
    }
    return Optional.empty();
  }

  private static final String QUERY_PREFIX = "Query[";

  private static final String MULTI_LINE_SUFFIX = "\n]";
  private static final String COMMA_SEPARATOR = ", ";
  private static final String NEW_LINE_INDENT = "\n  ";
  private static final String OPTIONS_LABEL = "options=";

  private StringBuilder appendCriteria(StringBuilder sb)
  {
    sb.append("criteria[");
    sb.append(getCriteria());
    sb.append("]");
    return sb;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(QUERY_PREFIX);
    // A projection with a null or empty column list prints nothing, as if it were absent. A
    // Selection prints before the criteria and any other projection prints after them. For
    // example, a Selection with criteria gives Query[Selection[a], criteria[...], <paging>].
    if (null != projection && null != projection.getColumns() && 0 < projection.getColumns().size()) {
      if (sb.length() > QUERY_PREFIX.length()) {
        sb.append(COMMA_SEPARATOR);
      }
      if (projection instanceof Selection) {
        if (null == getCriteria()) {
          sb.append(projection);
        } else {
          appendCriteria(sb.append(projection).append(COMMA_SEPARATOR));
        }
      } else {
        if (null == getCriteria()) {
          sb.append(projection);
        } else {
          appendCriteria(sb).append(COMMA_SEPARATOR).append(projection);
        }
      }
    } else if (null != getCriteria()) {  // we don't have a projection but we do have criteria
      appendCriteria(sb);
    }
    if (null != pagingInfo) {
      if (sb.length() > QUERY_PREFIX.length()) {
        sb.append(COMMA_SEPARATOR);
      }
      sb.append(pagingInfo);
    }
    // Options print only when they differ from the default under QueryOptions.equals, which
    // ignores the timeout, so a query that changes only its timeout prints no options.
    if (!QueryOptions.getDefault().equals(queryOptions)) {
      if (sb.length() > QUERY_PREFIX.length()) {
        sb.append(COMMA_SEPARATOR).append(OPTIONS_LABEL).append(queryOptions);
      } else {
        sb.append(OPTIONS_LABEL).append(queryOptions);
      }
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Lays out the same parts in the same order as toString, but puts each one on its own indented
   * line instead of joining them with commas.
   */
  public String toStringMultiline()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(QUERY_PREFIX);
    if (null != projection && null != projection.getColumns() && 0 < projection.getColumns().size()) {
      sb.append(NEW_LINE_INDENT);
      if (projection instanceof Selection) {
        if (null == getCriteria()) {
          sb.append(projection);
        } else {
          appendCriteria(sb.append(projection).append(NEW_LINE_INDENT));
        }
      } else {
        if (null == getCriteria()) {
          sb.append(projection);
        } else {
          appendCriteria(sb).append(NEW_LINE_INDENT).append(projection);
        }
      }
    } else if (null != getCriteria()) {  // we don't have a projection but we do have criteria
      appendCriteria(sb.append(NEW_LINE_INDENT));
    }
    if (null != pagingInfo) {
      sb.append(NEW_LINE_INDENT).append(pagingInfo);
    }
    if (!QueryOptions.getDefault().equals(queryOptions)) {
      sb.append(NEW_LINE_INDENT).append(OPTIONS_LABEL).append(queryOptions);
    }
    sb.append(QUERY_PREFIX.length() < sb.length() ? MULTI_LINE_SUFFIX : "]");  // if sb is longer than QUERY_PREFIX we multiline
    // else terse
    return sb.toString();
  }

  @Override
  public final int hashCode()
  {
    return Objects.hashCode(projection, criteria, pagingInfo, queryOptions);
  }

  @Override
  public final boolean equals(final Object obj)
  {
    if (this == obj) {
      return true;
    }
    // Uses instanceof rather than a class comparison, so equality spans subclasses; hashCode stays
    // consistent because it uses the same four fields.
    if (!(obj instanceof Query)) {
      return false;
    }
    final Query rhs = (Query) obj;
    return Objects.equal(this.projection, rhs.projection) && Objects.equal(this.criteria, rhs.criteria) &&
            Objects.equal(this.pagingInfo, rhs.pagingInfo) && Objects.equal(this.queryOptions, rhs.queryOptions);
  }
}
