/*
 * Checks the schema module: entities built from record types, the four relationship kinds and
 * flipping, the schema builder adding and removing parts, refusal of colliding relationship
 * fields, and CdtPathBuilder resolving dotted paths. Person and Order serve as data entities, and
 * PersonOrder is the join entity of REL, whose fields personId and orderId refer to the left and
 * right sides. The fixtures are shared constants that each test combines into its own schema.
 */
package com.talsatra.dl.repo.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsatra.dl.cdt.DatatypeBuilder;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.Relationship;
import com.talsatra.dl.repo.RelationshipType;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CdtSchemaTest {

  /**
   * Names only an id property; the same metadata object is used by every entity here.
   */
  static final PersistenceMetadata MD = PersistenceMetadataImpl.builder().idPropertyName("id").build();
  static final Datatype PERSON = DatatypeBuilder.recordBuilder(100).qName("urn:t", "Person").name("Person")
      .addField("id", TalsatraTypeLong.INTEGER).addField("name", TalsatraTypeLong.STRING).build();
  static final Datatype ORDER = DatatypeBuilder.recordBuilder(101).qName("urn:t", "Order")
      .addField("id", TalsatraTypeLong.INTEGER).addField("total", TalsatraTypeLong.DOUBLE).build();
  static final Datatype PERSON_ORDER = DatatypeBuilder.recordBuilder(102).qName("urn:t", "PersonOrder")
      .addField("personId", TalsatraTypeLong.INTEGER).addField("orderId", TalsatraTypeLong.INTEGER).build();
  static final Datatype EXTRA = DatatypeBuilder.recordBuilder(103).qName("urn:t", "Extra").build();
  static final Entity<Datatype> P = CdtEntity.entity(PERSON, MD);
  static final Entity<Datatype> O = CdtEntity.entity(ORDER, MD);
  static final Entity<Datatype> PO = CdtEntity.entity(PERSON_ORDER, MD);
  /**
   * Person reaches Order as "orders" and Order reaches Person as "buyer", through PO, where
   * personId refers to the left side and orderId to the right.
   */
  static final CdtRelationship REL = CdtRelationship.oneToMany(P, "orders", O, "buyer", PO, "personId", "orderId");

  @Test
  public void entityTakesIdAndUuidFromType() {
    // The entity id is the record id, 100, and the uuid is the qualified name written as
    // {namespace}local.
    assertEquals(Long.valueOf(100), P.getId());
    assertEquals("{urn:t}Person", P.getUuid());
    assertSame(PERSON, P.getType());
    assertSame(MD, P.getPersistenceMetadata());
  }

  @Test
  public void relationshipKindsAndFlip() {
    assertEquals(RelationshipType.oneToOne, CdtRelationship.oneToOne(P, "o", O, "p", PO, "personId", "orderId").getRelationshipType());
    assertEquals(RelationshipType.oneToMany, REL.getRelationshipType());
    assertEquals(RelationshipType.manyToOne, CdtRelationship.manyToOne(P, "o", O, "p", PO, "personId", "orderId").getRelationshipType());
    assertEquals(RelationshipType.manyToMany, CdtRelationship.manyToMany(P, "o", O, "p", PO, "personId", "orderId").getRelationshipType());

    // flip swaps every left and right pair, including reference names and join fields, and turns
    // oneToMany into manyToOne.
    CdtRelationship f = REL.flip();
    assertSame(O, f.getLeft());
    assertSame(P, f.getRight());
    assertEquals(RelationshipType.manyToOne, f.getRelationshipType());
    assertEquals("buyer", f.getReferenceNameFromLeft());
    assertEquals("orders", f.getReferenceNameFromRight());
    assertSame(PO, f.getRelationshipEntity());
    assertEquals("orderId", f.getRelEntityFieldForReferenceToLeft());
    assertEquals("personId", f.getRelEntityFieldForReferenceToRight());
  }

  @Test
  public void schemaBuilderAddsAndRemoves() {
    CdtSchema.Builder b = CdtSchema.builder().addEntities(P, O).addRelationships(REL).addTypes(EXTRA);
    CdtSchema s = b.build();
    // The join entity PO is not a data entity, yet its type is among all types, as is EXTRA, which
    // was added only as a type.
    assertEquals(ImmutableSet.of(P, O), s.getDataEntities());
    assertEquals(ImmutableSet.of(REL), s.getRelationships());
    assertEquals(ImmutableSet.of(PERSON, ORDER, PERSON_ORDER, EXTRA), s.getAllTypes());
    assertEquals(ImmutableMap.of("id", TalsatraTypeLong.INTEGER, "name", TalsatraTypeLong.STRING), s.getDataFields(P));
    assertEquals(ImmutableMap.of("orders", REL), s.getRelationshipFields(P));
    assertEquals(ImmutableMap.of("buyer", REL), s.getRelationshipFields(O));
    // The join entity exposes both reference names, each mapped to the same relationship.
    assertEquals(ImmutableMap.of("orders", REL, "buyer", REL), s.getRelationshipFields(PO));
    assertSame(O, s.getEntity(ORDER.getQualifiedName()).get());
    assertSame(REL, s.getRelationship(PERSON_ORDER.getQualifiedName()).get());
    // The schema's provider resolves the record id 100 back to the Person type.
    assertEquals(PERSON.getQualifiedName(), s.getDtp().getType(100L).getQualifiedName());

    try {
      // Removing ORDER while it is still a data entity throws IllegalStateException.
      b.removeTypes(EXTRA.getQualifiedName(), ORDER.getQualifiedName());
      fail();
    } catch (IllegalStateException expected) {
    }
    // Removing Person also drops REL, which uses it, and the later build holds only Order and its
    // type.
    CdtSchema removed = b.removeEntities(PERSON.getQualifiedName()).build();
    assertEquals(ImmutableSet.of(O), removed.getDataEntities());
    assertTrue(removed.getRelationships().isEmpty());
    assertEquals(ImmutableSet.of(ORDER), removed.getAllTypes());

    // A relationship is removed by the qualified name of its join type.
    assertTrue(CdtSchema.builder().addSchema(s).removeRelationships(PERSON_ORDER.getQualifiedName()).build().getRelationships().isEmpty());
  }

  @Test(expected = IllegalArgumentException.class)
  public void collidingRelationshipFieldsRefused() {
    // The second relationship reuses "orders" on Person, so two relationships would claim one
    // field and build throws IllegalArgumentException.
    Entity<Datatype> po2 = CdtEntity.entity(DatatypeBuilder.recordBuilder(104).qName("urn:t", "PersonOrder2").build(), MD);
    CdtSchema.builder().addEntities(P, O)
        .addRelationships(REL, CdtRelationship.oneToMany(P, "orders", O, "seller", po2, "personId", "orderId")).build();
  }

  /**
   * Renders each path step as entityUuid.field:typeId, adding "v" for a virtual field, and joins
   * the steps with spaces.
   */
  private static String steps(CdtPath path) {
    List<String> steps = path.getPath().stream()
        .map(s -> s.getEntity().getUuid() + "." + s.getField() + ":" + s.getFieldType().getId() + (s.isVirtualField() ? "v" : ""))
        .collect(Collectors.toList());
    return String.join(" ", steps);
  }

  @Test
  public void pathBuilderResolvesDataFieldsAndHops() {
    CdtSchema s = CdtSchema.builder().addEntities(P, O).addRelationships(REL).build();
    CdtPathBuilder pb = new CdtPathBuilder(s, s.getDtp());
    assertEquals("{urn:t}Person.name:" + TalsatraTypeLong.STRING, steps(pb.build(P, "name")));
    // A hop resolves into three steps: the virtual relationship field on Person typed as the join
    // record 102, the join field orderId, and total on Order.
    assertEquals("{urn:t}Person.orders:102v {urn:t}PersonOrder.orderId:" + TalsatraTypeLong.INTEGER
        + " {urn:t}Order.total:" + TalsatraTypeLong.DOUBLE, steps(pb.build(P, "orders.total")));

    CdtSchema noRels = CdtSchema.builder().addEntities(P).build();
    // Unknown field, unknown field after a hop, unknown field with no relationships, and an entity
    // absent from the schema must all be refused.
    for (Object[] c : new Object[][] {{s, P, "nope"}, {s, P, "orders.nope"}, {noRels, P, "nope"}, {noRels, O, "id"}}) {
      try {
        new CdtPathBuilder((CdtSchema) c[0], s.getDtp()).build((Entity<Datatype>) c[1], (String) c[2]);
        fail();
      } catch (IllegalArgumentException expected) {
        // The message must begin with "Invalid path: " followed by the path as given.
        assertTrue(expected.getMessage().startsWith("Invalid path: " + c[2]));
      }
    }
  }
}
