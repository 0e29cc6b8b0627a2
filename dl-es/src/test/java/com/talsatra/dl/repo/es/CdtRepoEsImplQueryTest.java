/*
 * Integration tests for query translation against an Elasticsearch-backed CdtRepoEsImpl. setUp
 * registers a Person schema with a nested Address type and writes four fixed people once for the
 * whole class. Each test then issues queries and compares the returned ids, cells or snippets with
 * values worked out from that fixed data. The tests only read, so they share the index and can run
 * in any order.
 */
package com.talsatra.dl.repo.es;

import static com.talsatra.dl.query.cdt.CdtFilter.between;
import static com.talsatra.dl.query.cdt.CdtFilter.contains;
import static com.talsatra.dl.query.cdt.CdtFilter.containsAny;
import static com.talsatra.dl.query.cdt.CdtFilter.endsWith;
import static com.talsatra.dl.query.cdt.CdtFilter.eq;
import static com.talsatra.dl.query.cdt.CdtFilter.filter;
import static com.talsatra.dl.query.cdt.CdtFilter.gt;
import static com.talsatra.dl.query.cdt.CdtFilter.gte;
import static com.talsatra.dl.query.cdt.CdtFilter.in;
import static com.talsatra.dl.query.cdt.CdtFilter.includes;
import static com.talsatra.dl.query.cdt.CdtFilter.isNull;
import static com.talsatra.dl.query.cdt.CdtFilter.lt;
import static com.talsatra.dl.query.cdt.CdtFilter.lte;
import static com.talsatra.dl.query.cdt.CdtFilter.neq;
import static com.talsatra.dl.query.cdt.CdtFilter.notIn;
import static com.talsatra.dl.query.cdt.CdtFilter.notIncludes;
import static com.talsatra.dl.query.cdt.CdtFilter.notNull;
import static com.talsatra.dl.query.cdt.CdtFilter.startsWith;
import static com.talsatra.dl.query.cdt.CdtLogicalExpression.and;
import static com.talsatra.dl.query.cdt.CdtLogicalExpression.not;
import static com.talsatra.dl.query.cdt.CdtLogicalExpression.or;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.FilterOperator;
import com.talsatra.dl.query.QueryOptions;
import com.talsatra.dl.query.SearchType;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.query.TooManyBytesException;
import com.talsatra.dl.query.cdt.CdtCriteria;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.query.cdt.CdtSearch;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.QueryException;
import com.talsatra.dl.repo.QueryResult;
import com.talsatra.dl.repo.Schema;
import com.talsatra.dl.repo.WriteVisibilityLevel;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtPersistRequest;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Throwables;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class CdtRepoEsImplQueryTest {
  static final String NS = "urn:es-test";
  static final Datatype ADDRESS = DatatypeBuilder.recordBuilder(70001L).qName(NS, "Address").name("Address")
      .addField("street", TalsatraTypeLong.STRING).addField("city", TalsatraTypeLong.STRING).build();
  /**
   * The address field refers to ADDRESS by its type id, so ADDRESS has to be in the schema too,
   * which is why personSchema adds it with addTypes.
   */
  static final Datatype PERSON = DatatypeBuilder.recordBuilder(70002L).qName(NS, "Person").name("Person")
      .addField("id", TalsatraTypeLong.INTEGER).addField("name", TalsatraTypeLong.STRING)
      .addField("team", TalsatraTypeLong.STRING).addField("bio", TalsatraTypeLong.STRING)
      .addField("age", TalsatraTypeLong.INTEGER).addField("score", TalsatraTypeLong.DOUBLE)
      .addField("born", TalsatraTypeLong.DATE).addField("wakes", TalsatraTypeLong.TIME)
      .addField("seen", TalsatraTypeLong.TIMESTAMP).addField("tags", TalsatraTypeLong.LIST_OF_STRING)
      .addField("address", ADDRESS.getId()).build();
  /**
   * bio is the only field registered as a text field, and every fullTextSearch query targets bio.
   */
  static final PersistenceMetadata PERSON_MD = PersistenceMetadataImpl.builder().idPropertyName("id")
      .addTextField("bio", "standard").build();
  /**
   * The ages are 30, 40, 50 and 60 in id order, so an ascending age sort lists ids as 1, 2, 3, 4.
   * cid (id 3) has a null score and dan (id 4) has empty tags, which the null and list filters
   * rely on.
   */
  static final TypedValue[] PEOPLE = {
      person(1, "ann", "red", "the quick brown fox jumps over the lazy dog", 30, 1.5, "1990-01-01", "06:00:00",
          "2020-01-01T10:00:00Z", new Object[]{"a", "b"}, "Main St", "Oslo"),
      person(2, "bob", "blue", "a quick brown box and a lazy dog", 40, 2.5, "1980-06-15", "07:30:00",
          "2020-01-01T12:00:00Z", new Object[]{"b", "c"}, "High St", "Rome"),
      person(3, "cid", "blue", "slow green turtle", 50, null, "2000-02-02", "09:15:00",
          "2020-01-02T09:00:00Z", new Object[]{"c"}, "Low Rd", "Oslo"),
      person(4, "dan", "green", "quick thinking", 60, 4.0, "1970-03-03", "11:45:00",
          "2020-01-03T08:00:00Z", new Object[]{}, "Oak Ave", "Paris")};

  private static CdtRepoEsImpl repo;

  static Schema<Datatype> personSchema() {
    return CdtSchema.builder().addTypes(ADDRESS).addEntities(CdtEntity.entity(PERSON, PERSON_MD)).build();
  }

  static TypedValue person(long id, String name, String team, String bio, long age, Double score, String born,
                           String wakes, String seen, Object[] tags, String street, String city) {
    // Values are positional and must follow the addField order of PERSON. The address is a nested
    // array in ADDRESS field order, street then city.
    return new TypedValue(PERSON.getId(), new Object[]{id, name, team, bio, age, score,
        date(born), time(wakes),
        Timestamp.from(Instant.parse(seen)), tags, new Object[]{street, city}});
  }

  static TypedValue tv(Long type, Object value) {
    return new TypedValue(type, value);
  }

  static TypedValue str(String s) {
    return tv(TalsatraTypeLong.STRING, s);
  }

  static TypedValue num(long n) {
    return tv(TalsatraTypeLong.INTEGER, n);
  }

  static java.sql.Date date(String yyyymmdd) {
    // Gives midnight UTC of the day, which lines up with the UTC time zone used by query.
    return new java.sql.Date(Instant.parse(yyyymmdd + "T00:00:00Z").toEpochMilli());
  }

  static Time time(String hhmmss) {
    // Stores the time as milliseconds since midnight. For example, "06:00:00" gives 21600 * 1000 =
    // 21,600,000.
    return new Time(LocalTime.parse(hhmmss).toSecondOfDay() * 1000L);
  }

  static QueryResult<TypedValue> query(CdtRepoEsImpl r, Datatype dt, CdtQuery q) {
    return r.query(CdtQueryRequest.request(dt, q).timeZone(TimeZone.getTimeZone("UTC")).build());
  }

  static List<Object> ids(QueryResult<TypedValue> result) {
    // Plain query rows are arrays in field order, so index 0 is the id.
    return result.getResults().stream().map(tv -> ((Object[]) tv.getValue())[0]).collect(Collectors.toList());
  }

  private static List<Object> ids(CdtCriteria criteria) {
    // Sorting by age makes the expected id lists come back in ascending id order.
    return ids(query(repo, PERSON, CdtQuery.builder().criteria(criteria).all(SortInfo.asc("age")).build()));
  }

  private static List<Object> ids(CdtSearch.Builder search) {
    return ids(search.build());
  }

  private static Object cell(TypedValue row, String column) {
    // Rows of select and grouping queries are maps keyed by the column name wrapped as a string
    // TypedValue, not positional arrays.
    TypedValue value = (TypedValue) ((Map<?, ?>) row.getValue()).get(str(column));
    return value == null ? null : value.getValue();
  }

  @BeforeClass
  public static void setUp() {
    repo = EsTestNode.repo("query");
    repo.registerSchema(personSchema());
    // STRICT visibility makes the four documents searchable before the first test queries them.
    repo.persist(CdtPersistRequest.builder().upsert(PEOPLE).writeVisibility(WriteVisibilityLevel.STRICT).build());
  }

  @Test
  public void filters() {
    assertEquals(asList(1L), ids(eq("name", str("ann"))));
    assertEquals(asList(2L), ids(eq("id", num(2))));
    assertEquals(asList(2L, 3L, 4L), ids(neq("name", str("ann"))));
    TypedValue annBob = tv(TalsatraTypeLong.LIST_OF_STRING, new Object[]{"ann", "bob"});
    assertEquals(asList(1L, 2L), ids(in("name", annBob)));
    assertEquals(asList(3L, 4L), ids(notIn("name", annBob)));
    assertEquals(asList(3L, 4L), ids(gt("age", num(40))));
    assertEquals(asList(2L, 3L, 4L), ids(gte("age", num(40))));
    // Only ann (1.5) is below 2.5. cid's null score matches neither lt nor lte.
    assertEquals(asList(1L), ids(lt("score", tv(TalsatraTypeLong.DOUBLE, 2.5))));
    assertEquals(asList(1L, 2L), ids(lte("score", tv(TalsatraTypeLong.DOUBLE, 2.5))));
    // ann (1990) and cid (2000) were born after 1985.
    assertEquals(asList(1L, 3L), ids(gt("born", tv(TalsatraTypeLong.DATE, date("1985-01-01")))));
    // ann wakes at 06:00 and bob at 07:30, both before 08:00.
    assertEquals(asList(1L, 2L), ids(lt("wakes", tv(TalsatraTypeLong.TIME, time("08:00:00")))));
    assertEquals(asList(3L, 4L), ids(gte("seen", tv(TalsatraTypeLong.TIMESTAMP,
        Timestamp.from(Instant.parse("2020-01-02T00:00:00Z"))))));
    // Both bounds are inclusive, so ages 40 and 50 give bob and cid. The next assertion passes the
    // same bounds as a two-element list.
    assertEquals(asList(2L, 3L), ids(between("age", num(40), num(50))));
    assertEquals(asList(2L, 3L), ids(filter("age", FilterOperator.BETWEEN,
        tv(TalsatraTypeLong.LIST_OF_INTEGER, new Object[]{40L, 50L}))));
    assertEquals(asList(3L), ids(isNull("score")));
    assertEquals(asList(1L, 2L, 4L), ids(notNull("score")));
    assertEquals(asList(1L), ids(startsWith("name", str("a"))));
    // ann and dan end in "n".
    assertEquals(asList(1L, 4L), ids(endsWith("name", str("n"))));
    assertEquals(asList(2L), ids(includes("name", str("o"))));
    // ann and dan contain "a", which leaves bob and cid.
    assertEquals(asList(2L, 3L), ids(notIncludes("name", str("a"))));
    assertEquals(asList(1L), ids(contains("tags", str("a"))));
    // "a" matches ann and "c" matches bob and cid. dan's empty tags match nothing.
    assertEquals(asList(1L, 2L, 3L), ids(containsAny("tags", tv(TalsatraTypeLong.LIST_OF_STRING, new Object[]{"a", "c"}))));
  }

  @Test
  public void logicalExpressionsAndNestedFields() {
    assertEquals(asList(3L), ids(and(eq("team", str("blue")), gt("age", num(45)))));
    assertEquals(asList(1L, 4L), ids(or(eq("name", str("ann")), eq("name", str("dan")))));
    assertEquals(asList(1L, 4L), ids(not(eq("team", str("blue")))));
    // The dotted path filters on the nested address record. ann and cid live in Oslo.
    assertEquals(asList(1L, 3L), ids(eq("address.city", str("Oslo"))));
    assertEquals(asList(3L), ids(and(eq("address.city", str("Oslo")), gt("age", num(35)))));
    // The negation keeps bob (Rome) and dan (Paris).
    assertEquals(asList(2L, 4L), ids(not(eq("address.city", str("Oslo")))));
  }

  @Test
  public void fullTextSearch() {
    // "qui" is a prefix of "quick", which appears in the bios of ids 1, 2 and 4.
    assertEquals(asList(1L, 2L, 4L), ids(CdtSearch.builder("bio", "qui").searchType(SearchType.prefix)));
    assertEquals(asList(1L), ids(CdtSearch.builder("bio", "fox").searchType(SearchType.term)));
    // "urt" occurs inside "turtle", which only cid's bio has.
    assertEquals(asList(3L), ids(CdtSearch.builder("bio", "urt").searchType(SearchType.contains)));
    // "quack" is one edit from "quick", so the fuzzy match finds the same three people as the
    // prefix search.
    assertEquals(asList(1L, 2L, 4L), ids(CdtSearch.builder("bio", "quack").searchType(SearchType.fuzzy)));
    // As a phrase, "brown fox" matches only ann; bob's bio has "brown box".
    assertEquals(asList(1L), ids(CdtSearch.builder("bio", "\"brown fox\"").parseQuotesAsPhraseQuery()));
    // the words between two quoted phrases are no phrase: "fox" still matches "box" fuzzily
    assertEquals(asList(1L, 2L), ids(CdtSearch.builder("bio", "\"quick brown\" fox \"lazy dog\"")
        .searchType(SearchType.fuzzy).parseQuotesAsPhraseQuery()));

    // The highlight wraps each matched term in the given tags, and the 50 is passed as the snippet
    // size. The single hit yields one snippet list.
    QueryResult<TypedValue> r = query(repo, PERSON, CdtQuery.builder().page(0, 10)
        .criteria(CdtSearch.builder("bio", "fox").searchType(SearchType.term).highlight("<b>", "</b>", 50).build())
        .build());
    assertEquals(1, r.getSnippets().size());
    assertTrue(r.getSnippets().get(0).toString(), r.getSnippets().get(0).get(0).contains("<b>fox</b>"));
  }

  @Test
  public void selectionPagingAndSorting() {
    QueryResult<TypedValue> r = query(repo, PERSON, CdtQuery.builder().select("name", "age")
        .criteria(eq("id", num(1))).page(0, 10).build());
    assertEquals(1, r.getResults().size());
    assertEquals("ann", cell(r.getResults().get(0), "name"));
    assertEquals(30L, cell(r.getResults().get(0), "age"));
    // Only the two selected columns appear in the row map.
    assertEquals(2, ((Map<?, ?>) r.getResults().get(0).getValue()).size());

    // Descending age orders the ids 4, 3, 2, 1. page(1, 2) skips one row and returns two, giving 3
    // and 2, while the total still counts all four matches.
    r = query(repo, PERSON, CdtQuery.builder().page(1, 2).sortBy(SortInfo.desc("age")).build());
    assertEquals(4, r.getTotalCount());
    assertEquals(asList(3L, 2L), ids(r));
  }

  @Test
  public void grouping() {
    // The teams form red {ann}, blue {bob, cid} and green {dan}. Sorting by count and then team
    // name gives green, red, blue. For blue, the average is (40+50)/2 = 45.0, the sum 90, the min
    // 40, the max 50, the count 2 and the distinct names 2.
    QueryResult<TypedValue> r = query(repo, PERSON, CdtQuery.builder().groupBy("team")
        .aggregate(AggregationColumn.avg("age", "avgAge"), AggregationColumn.sum("age", "sumAge"),
            AggregationColumn.min("age", "minAge"), AggregationColumn.max("age", "maxAge"),
            AggregationColumn.count("id", "cnt"), AggregationColumn.cardinality("name", "names"))
        .sortBy(SortInfo.asc("cnt"), SortInfo.asc("team")).build());
    assertEquals(3, r.getTotalCount());
    assertEquals(asList("green", "red", "blue"),
        r.getResults().stream().map(row -> cell(row, "team")).collect(Collectors.toList()));
    TypedValue blue = r.getResults().get(2);
    assertEquals(45.0, cell(blue, "avgAge"));
    assertEquals(asList(90L, 40L, 50L, 2L, 2L), asList(cell(blue, "sumAge"), cell(blue, "minAge"),
        cell(blue, "maxAge"), cell(blue, "cnt"), cell(blue, "names")));

    // Day buckets of seen are 2020-01-01 (ann and bob), 01-02 (cid) and 01-03 (dan), so there are
    // three groups and the first has two rows.
    CdtQuery byDay = CdtQuery.builder().aggregate(AggregationColumn.day("seen"), AggregationColumn.count("id", "n")).build();
    r = query(repo, PERSON, byDay);
    assertEquals(3, r.getTotalCount());
    assertEquals(Timestamp.from(Instant.parse("2020-01-01T00:00:00Z")), cell(r.getResults().get(0), "seen"));
    assertEquals(2L, cell(r.getResults().get(0), "n"));
    // Without a time zone on the request, the aggregation keeps its default zone (UTC).
    assertEquals(r.getResults(), repo.query(CdtQueryRequest.request(PERSON, byDay).build()).getResults());
  }

  @Test
  public void dataLimitExceeded() {
    try {
      // A 200-byte cap is exceeded by the four full person documents. The resulting
      // TooManyBytesException may be wrapped, so the test searches the whole causal chain of the
      // QueryException.
      query(repo, PERSON, CdtQuery.builder().page(0, 10)
          .options(QueryOptions.builder().dataLimitInBytes(200).build()).build());
      fail();
    } catch (QueryException e) {
      assertTrue(Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof TooManyBytesException));
    }
  }
}
