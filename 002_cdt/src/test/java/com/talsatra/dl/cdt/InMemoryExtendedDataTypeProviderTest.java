package com.talsatra.dl.cdt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.appiancorp.type.json.JsonDatatypes;
import com.appiancorp.type.json.JsonObject;
import com.appiancorp.type.value.Facade;
import com.appiancorp.type.value.TvFacade;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.Test;

public class InMemoryExtendedDataTypeProviderTest {
  // Person (42) has a list of Person (43) as a field, so the types refer to each other.
  private static final List<Datatype> PERSON_TYPES = DatatypeBuilder.newRecordAndList(new QName("urn:x", "Person"), 42, 43,
      new String[] {"id", "name", "ok", "score", "born", "at", "time", "tags", "friends"},
      new Long[] {TalsatraTypeLong.INTEGER, TalsatraTypeLong.STRING, TalsatraTypeLong.BOOLEAN, TalsatraTypeLong.DOUBLE,
          TalsatraTypeLong.DATE, TalsatraTypeLong.TIMESTAMP, TalsatraTypeLong.TIME, TalsatraTypeLong.LIST_OF_STRING, 43L});
  private static final Datatype EMPLOYEE = DatatypeBuilder.newExtendedRecordWithAutoFieldNames(-4, 42, TalsatraTypeLong.STRING);

  private static InMemoryExtendedDataTypeProvider dtp() {
    InMemoryExtendedDataTypeProvider dtp = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    dtp.addDatatypes(PERSON_TYPES);
    dtp.addDatatypes(EMPLOYEE);
    return dtp;
  }

  @Test
  public void recordRoundTripsThroughJson() {
    JsonContext ctx = new JsonContext(dtp());
    Object[] friend = {2L, "Bo", 0L, null, null, null, null, new Object[0], null};
    TypedValue person = new TypedValue(42L, new Object[] {1L, "Al", 1L, 1.5, new Date(86_400_000L * 18263),
        new Timestamp(1_577_934_245_678L), new Time(11_045_678L), new Object[] {"a", "b"}, new Object[] {friend}});
    String json = JsonConverter.toJson(person, ctx);
    assertEquals("{\"#t\":\"{urn:x}Person\",\"id\":1,\"name\":\"Al\",\"ok\":true,\"score\":1.5,\"born\":\"2020-01-02Z\","
        + "\"at\":\"2020-01-02T03:04:05.678Z\",\"time\":\"03:04:05.678Z\",\"tags\":[\"a\",\"b\"],\"friends\":[{\"id\":2,"
        + "\"name\":\"Bo\",\"ok\":false,\"score\":null,\"born\":null,\"at\":null,\"time\":null,\"tags\":[],\"friends\":null}]}", json);
    assertEquals(person, JsonConverter.fromJson(json, ctx));
    TypedValue tags = new TypedValue(TalsatraTypeLong.LIST_OF_STRING, new Object[] {"x"});
    assertEquals(tags, JsonConverter.fromJson(JsonConverter.toJson(tags, ctx), ctx));
  }

  @Test
  public void providersAreIndependentAndRefuseUnknownTypes() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    InMemoryExtendedDataTypeProvider fresh = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    assertNotSame(dtp.getType(TalsatraTypeLong.STRING), fresh.getType(TalsatraTypeLong.STRING));
    assertThrows(InvalidTypeException.class, () -> fresh.getType(42L));
    assertThrows(InvalidTypeException.class, () -> fresh.getTypeByQualifiedName(new QName("urn:x", "Person")));
    Datatype renamed = DatatypeBuilder.recordBuilder(42).qName("urn:x", "Human").build();
    dtp.addDatatypes(renamed);
    assertEquals(renamed, dtp.getTypeByQualifiedName(new QName("urn:x", "Human")));
    assertThrows(InvalidTypeException.class, () -> dtp.getTypeByQualifiedName(new QName("urn:x", "Person")));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void schemaRoundTrip() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    List<Datatype> types = dtp.getReferencedTypes(-4L).stream().filter(t -> !t.isFoundationType()).collect(Collectors.toList());
    assertEquals(List.of(EMPLOYEE, PERSON_TYPES.get(0), PERSON_TYPES.get(1)), types);
    JsonContext ctx = new JsonContext(dtp).embedSchema().excludeSystemTypesFromSchema().includeTypesWithNegativeIdsInSchema();
    String json = JsonObject.toString((Map<String, Object>) JsonConverter.toJsonObject(JsonDatatypes.toTypedValue(types, dtp), ctx));

    InMemoryExtendedDataTypeProvider fresh = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    JsonContext freshCtx = new JsonContext(fresh).includeTypesWithNegativeIdsInSchema().embedSchema().excludeSystemTypesFromSchema();
    Facade<TypedValue> dts = TvFacade.create(JsonConverter.fromJson(json, freshCtx), fresh);
    assertEquals(types.size(), dts.count());
    for (int i = 0; i < dts.count(); i++) {
      Datatype expected = types.get(i);
      Datatype dt = JsonDatatypes.toDatatype(dts.nth(i).wrapped(), fresh);
      assertEquals(expected.toString(), dt.toString());
      assertEquals(expected.getList(), dt.getList());
      assertEquals(expected.getFlags(), dt.getFlags());
      assertArrayEquals(expected.getInstanceProperties(), dt.getInstanceProperties());
    }
  }
}
