/*
 * Tests InMemoryExtendedDataTypeProvider: that separate instances do not share types, lookups by
 * id and by qualified name, replacing a type under the same id, and getReferencedTypes over types
 * that refer to each other.
 */
package com.talsatra.dl.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.exceptions.InvalidTypeException;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.Test;

public class InMemoryExtendedDataTypeProviderTest {
  // Person (42) has a list of Person (43) as a field, so the types refer to each other.
  private static final List<Datatype> PERSON_TYPES = DatatypeBuilder.newRecordAndList(new QName("urn:x", "Person"), 42, 43,
      new String[] {"id", "name", "ok", "score", "born", "at", "time", "tags", "friends"},
      new Long[] {TalsatraTypeLong.INTEGER, TalsatraTypeLong.STRING, TalsatraTypeLong.BOOLEAN, TalsatraTypeLong.DOUBLE,
          TalsatraTypeLong.DATE, TalsatraTypeLong.TIMESTAMP, TalsatraTypeLong.TIME, TalsatraTypeLong.LIST_OF_STRING, 43L});
  /**
   * Id -4 extends Person (42) with one auto-named STRING field; the negative id is accepted like
   * any other.
   */
  private static final Datatype EMPLOYEE = DatatypeBuilder.newExtendedRecordWithAutoFieldNames(-4, 42, TalsatraTypeLong.STRING);

  /**
   * Adds the Person record-and-list pair in one call and the extension in a second call.
   */
  private static InMemoryExtendedDataTypeProvider dtp() {
    InMemoryExtendedDataTypeProvider dtp = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    dtp.addDatatypes(PERSON_TYPES);
    dtp.addDatatypes(EMPLOYEE);
    return dtp;
  }

  @Test
  public void providersAreIndependentAndRefuseUnknownTypes() {
    InMemoryExtendedDataTypeProvider dtp = dtp();
    InMemoryExtendedDataTypeProvider fresh = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    // Each getInstanceWithBootstrapTypes call gives its own bootstrap type objects, and types
    // added to one provider are unknown to another, which throws InvalidTypeException.
    assertNotSame(dtp.getType(TalsatraTypeLong.STRING), fresh.getType(TalsatraTypeLong.STRING));
    assertThrows(InvalidTypeException.class, () -> fresh.getType(42L));
    assertThrows(InvalidTypeException.class, () -> fresh.getTypeByQualifiedName(new QName("urn:x", "Person")));
    // Re-adding id 42 under a new name makes the new qualified name resolve, and the old one then
    // throws.
    Datatype renamed = DatatypeBuilder.recordBuilder(42).qName("urn:x", "Human").build();
    dtp.addDatatypes(renamed);
    assertEquals(renamed, dtp.getTypeByQualifiedName(new QName("urn:x", "Human")));
    assertThrows(InvalidTypeException.class, () -> dtp.getTypeByQualifiedName(new QName("urn:x", "Person")));
  }

  @Test
  public void referencedTypesStartWithTheTypeAndEndOnCycles() {
    // With foundation types filtered out, the expected order starts with EMPLOYEE, then its base
    // Person, then Person's list 43. Person's "friends" field points back at 43, and the walk
    // stops there instead of looping.
    List<Datatype> types = dtp().getReferencedTypes(-4L).stream().filter(t -> !t.isFoundationType()).collect(Collectors.toList());
    assertEquals(List.of(EMPLOYEE, PERSON_TYPES.get(0), PERSON_TYPES.get(1)), types);
  }
}
