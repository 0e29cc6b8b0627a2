/*
 * Pairs a CdtQuery with the Datatype it reads from and an optional time zone; the constructor is
 * private, so requests are made only through the nested Builder. A Builder starts from a type and
 * query or from an existing request, lets the query and time zone be replaced, and build() creates
 * a new request. toJson and fromJson round-trip a request through a JSON object with keys query,
 * fromQName and timeZone, using the given type provider to serialize the query and to resolve the
 * type from its qualified name.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.query.cdt.CdtQuery;
import com.talsatra.dl.repo.QueryRequest;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public class CdtQueryRequest extends QueryRequest<Datatype, TypedValue> {

  private CdtQueryRequest(CdtQuery query, Datatype from, TimeZone timeZone) {
    super(query, from, timeZone);
  }

  @Override
  public CdtQuery getQuery() {
    // The cast holds because the only constructor accepts a CdtQuery.
    return (CdtQuery) super.getQuery();
  }

  public static Builder request(CdtQueryRequest request) {
    return new Builder(request);
  }

  public static Builder request(Datatype from, CdtQuery query) {
    return new Builder(from, query);
  }

  public static class Builder {

    private final Datatype from;
    private CdtQuery query;
    private TimeZone timeZone;

    /**
     * Copies all three values, so build() with no changes yields a request with the same query,
     * type and time zone.
     */
    private Builder(CdtQueryRequest request) {
      from = request.getFrom();
      query = request.getQuery();
      timeZone = request.getTimeZone();
    }

    private Builder(Datatype from, CdtQuery query) {
      this.from = from;
      this.query = query;
    }

    public Builder query(CdtQuery query) {
      this.query = query;
      return this;
    }

    public Builder timeZone(TimeZone timeZone) {
      this.timeZone = timeZone;
      return this;
    }

    public CdtQueryRequest build() {
      return new CdtQueryRequest(query, from, timeZone);
    }
  }

  /**
   * The LinkedHashMap keeps the keys in the order query, fromQName, timeZone, and a null time zone
   * is written as a JSON null.
   */
  public String toJson(ExtendedDataTypeProvider dtp) {
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    jsonMap.put("query", getQuery().toJsonMap(dtp));
    jsonMap.put("fromQName", getFrom().getQualifiedName().toString());
    jsonMap.put("timeZone", getTimeZone() == null ? null : getTimeZone().getID());
    return JsonObject.toString(jsonMap);
  }

  public static CdtQueryRequest fromJson(String jsonStr, ExtendedDataTypeProvider dtp) {
    Map<String, Object> jsonMap = (Map<String, Object>) JsonObject.newJsonObject(jsonStr);
    CdtQuery query = CdtQuery.fromJsonMap((Map<String, Object>) jsonMap.get("query"), dtp);
    QName fromQName = QName.valueOf((String) jsonMap.get("fromQName"));
    Datatype from = dtp.getTypeByQualifiedName(fromQName);
    String timeZoneStr = (String) jsonMap.get("timeZone");
    // An ID such as America/New_York comes back as that zone, while an ID that TimeZone does not
    // recognize yields GMT.
    TimeZone timeZone = timeZoneStr == null ? null : TimeZone.getTimeZone(timeZoneStr);
    return request(from, query).timeZone(timeZone).build();
  }
}
