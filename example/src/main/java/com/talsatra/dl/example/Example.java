/*
 * Walks one repository through its lifecycle: the node starts first, the client and repository are
 * opened against its HTTP port, the schema is registered before any data is written, and two
 * queries read the data back. The try-with-resources closes the repository and then the client
 * before the finally block closes the node, so the store outlives everything that talks to it.
 */
package com.talsatra.dl.example;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.esnode.EsNode;
import com.talsatra.dl.query.AggregationColumn;
import com.talsatra.dl.query.SortInfo;
import com.talsatra.dl.query.cdt.CdtFilter;
import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtPersistRequest;
import com.talsatra.dl.repo.cdt.CdtQueryRequest;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.es.CdtRepoEsImpl;
import com.talsatra.dl.repo.es.client.RestClientManager;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableSet;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

/**
 * Starts an embedded Elasticsearch node on a free port, stores a few books through the
 * Elasticsearch repository, queries them with a filter and with a grouping, prints the results and
 * shuts everything down.
 */
public final class Example {
  private static final Datatype BOOK = DatatypeBuilder.recordBuilder(1001).qName("urn:example", "Book").name("Book")
      .addField("id", TalsatraTypeLong.INTEGER)
      .addField("title", TalsatraTypeLong.STRING)
      .addField("genre", TalsatraTypeLong.STRING)
      .addField("pages", TalsatraTypeLong.INTEGER)
      .build();

  private Example() {
  }

  private static TypedValue book(long id, String title, String genre, long pages) {
    // Values are positional and must follow the field order of BOOK: id, title, genre, pages.
    return new TypedValue(BOOK.getId(), new Object[] {id, title, genre, pages});
  }

  public static void main(String[] args) throws Exception {
    // Port 0 lets the node pick a free HTTP port, which is then read back for the client address.
    EsNode node = EsNode.start(0);
    try (RestClientManager client = new RestClientManager(
             ImmutableSet.of(new InetSocketAddress("127.0.0.1", node.httpPort())), null, false);
         CdtRepoEsImpl repo = CdtRepoEsImpl.builder("books", client, 0).disableSlowQueryLog().initializeOnStart().build()) {
      repo.registerSchema(CdtSchema.schema(CdtEntity.entity(BOOK, PersistenceMetadataImpl.builder().idPropertyName("id").build())));
      repo.persist(CdtPersistRequest.builder().upsert(
          book(1, "Dune", "sf", 412),
          book(2, "Emma", "novel", 474),
          book(3, "Solaris", "sf", 204),
          book(4, "Persuasion", "novel", 249),
          book(5, "Neuromancer", "sf", 271)).build());

      CdtQuery sfByTitle = CdtQuery.builder()
          .criteria(CdtFilter.eq("genre", new TypedValue(TalsatraTypeLong.STRING, "sf")))
          .all(SortInfo.asc("title"))
          .build();
      System.out.println("Books with genre sf, by title:");
      // Three books have genre sf, and ascending title order gives Dune, Neuromancer, Solaris.
      for (TypedValue tv : repo.query(CdtQueryRequest.request(BOOK, sfByTitle).build()).getResults()) {
        System.out.println("  " + Arrays.toString((Object[]) tv.getValue()));
      }

      CdtQuery byGenre = CdtQuery.builder()
          .groupBy("genre")
          .aggregate(AggregationColumn.count("id", "books"), AggregationColumn.sum("pages", "pages"))
          .allUnsorted()
          .build();
      System.out.println("Books grouped by genre:");
      // Each result row is a map from TypedValue column keys to TypedValue values; with the stored
      // books, sf counts 3 and sums 412 + 204 + 271 = 887 pages, and novel counts 2 and sums 474 +
      // 249 = 723.
      for (TypedValue tv : repo.query(CdtQueryRequest.request(BOOK, byGenre).build()).getResults()) {
        StringBuilder row = new StringBuilder("  ");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) tv.getValue()).entrySet()) {
          row.append(((TypedValue) e.getKey()).getValue()).append('=').append(((TypedValue) e.getValue()).getValue()).append(' ');
        }
        // stripTrailing drops the space left after the last column.
        System.out.println(row.toString().stripTrailing());
      }
    } finally {
      node.close();
    }
  }
}
