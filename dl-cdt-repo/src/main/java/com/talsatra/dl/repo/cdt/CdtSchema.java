/*
 * Builds a schema of CDT entities, the relationships between them and the Datatypes they need, and
 * derives two lookup tables when it is constructed. A mutable Builder collects types, entities and
 * relationships in insertion-ordered maps keyed by qualified name, and build() hands them to the
 * private constructor, which passes copies to the base schema. The constructor records each
 * entity's data fields and, when relationships exist, each entity's relationship fields, and it
 * rejects any field name that is claimed twice on one entity.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.cdt.Datatypes;
import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.repo.AbstractSchema;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.Relationship;
import com.talsatra.dl.repo.Schema;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * To create a schema, you can use:
 * <pre>
 * {@code
 * CdtSchema schema = CdtSchema.builder()
 *   .addEntities(...)
 *   .addRelationships(...)
 *   .build();
 * }
 * </pre>
 */
public class CdtSchema extends AbstractSchema<Datatype> implements Schema<Datatype> {

  /**
   * Keyed by entity UUID; each value is the field-name-to-Long map that
   * Datatypes.getInstancePropertiesAsMap returns for the entity's type.
   */
  private final ImmutableMap<String, Map<String, Long>> dataFieldsByEntity;
  /**
   * Keyed by entity UUID, then by reference field name; the UUID of a relationship entity maps
   * both of its relationship's reference names to that relationship.
   */
  private final ImmutableMap<String, Map<String, Relationship<Datatype>>> relationshipFieldsByEntity;

  private CdtSchema(Builder builder) {
    super(
      ImmutableSet.copyOf(builder.entitiesByQName.values()),
      ImmutableSet.copyOf(builder.relationshipsByQName.values()),
      ImmutableSet.copyOf(builder.allTypesByQName.values())
    );

    // Collectors.toMap throws IllegalStateException if two entities share a UUID.
    this.dataFieldsByEntity = ImmutableMap.copyOf(
      getAllEntities().stream().collect(Collectors.toMap(
        e -> e.getUuid(),
        e -> Datatypes.getInstancePropertiesAsMap(e.getType())
      ))
    );

    // With no relationships the map is empty, so getRelationshipFields returns null for every
    // entity.
    if (getRelationships().isEmpty()) {
      relationshipFieldsByEntity = ImmutableMap.of();
    } else {
      List<CdtEntityAndField> relFields = getRelationships().stream().flatMap(rel -> buildRelationshipFields(rel).stream()).collect(Collectors.toList());
      // This check runs before the grouping, because the inner toMap would otherwise fail on a
      // duplicate field with a message that names no relationships.
      requireNoCollisions(relFields);
      // Each field maps back to its relationship by the relationship entity's qualified name; the
      // Builder keys relationships by that name, so the lookup finds the relationship that
      // produced the field. ImmutableMap.Builder.build rejects duplicate keys, so construction
      // fails if one UUID is both an endpoint and a relationship entity, or if two relationships
      // share a relationship entity UUID.
      ImmutableMap.Builder<String, Map<String, Relationship<Datatype>>> mb = ImmutableMap.<String, Map<String, Relationship<Datatype>>>builder()
        .putAll(
          relFields.stream().collect(
          Collectors.groupingBy(ef -> ef.getEntity().getUuid(),
            Collectors.toMap(CdtEntityAndField::getField, ef -> getRelationship(ef.getFieldType().getQualifiedName()).get())))
        );
      // the relationship entity maps both of its reference names to its own relationship
      for (Relationship<Datatype> rel : getRelationships()) {
        LinkedHashMap<String, Relationship<Datatype>> m = new LinkedHashMap<>();
        m.put(rel.getReferenceNameFromLeft(), rel);
        m.put(rel.getReferenceNameFromRight(), rel);
        mb.put(rel.getRelationshipEntity().getUuid(), m);
      }
      relationshipFieldsByEntity = mb.build();
    }
  }

  /**
   * Yields one entry per side, the left entity with its reference name and the right entity with
   * its own; both entries carry the relationship entity's type so the relationship can be found
   * again.
   */
  private ImmutableList<CdtEntityAndField> buildRelationshipFields(Relationship<Datatype> rel) {
    return ImmutableList.of(
      new CdtEntityAndField(rel.getLeft(), rel.getReferenceNameFromLeft(), rel.getRelationshipEntity().getType(), true),
      new CdtEntityAndField(rel.getRight(), rel.getReferenceNameFromRight(), rel.getRelationshipEntity().getType(), true));
  }

  private void requireNoCollisions(List<CdtEntityAndField> relFields) {
    // make sure the same field name for the same entity isn't used by multiple relationships
    ListMultimap<String, CdtEntityAndField> relFieldsByPath = ArrayListMultimap.create();
    for (CdtEntityAndField ef : relFields) {
      // For example, if entity a1 has a field items claimed by two relationships, the path
      // a1.items appears twice and is rejected below; a relationship from an entity to itself with
      // equal reference names collides with itself.
      String path = ef.getEntity().getUuid() + "." + ef.getField();
      relFieldsByPath.put(path, ef);
    }
    for (Map.Entry<String, Collection<CdtEntityAndField>> entry : relFieldsByPath.asMap().entrySet()) {
      if (entry.getValue().size() > 1) {
        List<Relationship<Datatype>> rels = entry.getValue().stream().map(entityAndField -> getRelationship(entityAndField.getFieldType().getQualifiedName()).get()).collect(Collectors.toList());
        throw new IllegalArgumentException("Multiple different relationships with the same path \"" + entry.getKey() + "\": " + rels);
      }
    }
  }

  public Map<String, Map<String, Long>> getDataFieldsByEntity() {
    return dataFieldsByEntity;
  }

  public ImmutableMap<String, Map<String, Relationship<Datatype>>> getRelationshipFieldsByEntity() {
    return relationshipFieldsByEntity;
  }

  /**
   * Returns null for an entity that is not in this schema.
   */
  public Map<String, Long> getDataFields(Entity<Datatype> entity) {
    return dataFieldsByEntity.get(entity.getUuid());
  }

  /**
   * Returns null for an entity that has no relationship fields.
   */
  public Map<String, Relationship<Datatype>> getRelationshipFields(Entity<Datatype> entity) {
    return relationshipFieldsByEntity.get(entity.getUuid());
  }

  /**
   * Scans in order and returns the first entity whose type has this qualified name, or empty if
   * none matches.
   */
  public Optional<Entity<Datatype>> getEntity(QName qname) {
    return getAllEntities().stream().filter(e -> qname.equals(e.getType().getQualifiedName())).findFirst();
  }

  /**
   * Matches on the relationship entity's type, not on either endpoint.
   */
  public Optional<Relationship<Datatype>> getRelationship(QName qname) {
    return getRelationships().stream().filter(r -> qname.equals(r.getRelationshipEntity().getType().getQualifiedName())).findFirst();
  }

  public InMemoryExtendedDataTypeProvider getDtp() {
    InMemoryExtendedDataTypeProvider dtp = InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    dtp.addDatatypes(getAllTypes());
    return dtp;
  }

  private static final CdtSchema EMPTY = builder().build();

  public static CdtSchema empty() {
    return EMPTY;
  }

  @SafeVarargs
  public static Schema<Datatype> schema(Entity<Datatype>... entities) {
    return builder().addEntities(entities).build();
  }

  public static Schema<Datatype> schema(Iterable<Entity<Datatype>> entities) {
    return builder().addEntities(entities).build();
  }

  public static Schema<Datatype> schema(Iterable<Datatype> dts, Iterable<Entity<Datatype>> entities) {
    return builder().addTypes(dts).addEntities(entities).build();
  }

  public static Builder builder() {
    return new Builder();
  }


  /**
   * Re-adding a qualified name replaces its value but keeps its original position, since
   * LinkedHashMap preserves the order of first insertion.
   */
  public static class Builder {

    private final Map<QName, Datatype> allTypesByQName = new LinkedHashMap<>();
    private final Map<QName, Entity<Datatype>> entitiesByQName = new LinkedHashMap<>();
    private final Map<QName, Relationship<Datatype>> relationshipsByQName = new LinkedHashMap<>();

    private Builder() {
    }

    public Builder clear() {
      allTypesByQName.clear();
      entitiesByQName.clear();
      relationshipsByQName.clear();
      return this;
    }

    /**
     * Types are added before entities and relationships, and any entry with an existing qualified
     * name replaces the one already here.
     */
    public Builder addSchema(Schema<Datatype> schema) {
      addTypes(schema.getAllTypes());
      addEntities(schema.getDataEntities());
      addRelationships(schema.getRelationships());
      return this;
    }

    @SafeVarargs
    public final Builder addEntities(Entity<Datatype>... entities) {
      return addEntities(Arrays.asList(entities));
    }

    /**
     * Each entity's type must have a non-null id and qualified name; the type also goes into the
     * type map, where it later makes removeTypes fail for that name.
     */
    public Builder addEntities(Iterable<Entity<Datatype>> entities) {
      for (Entity<Datatype> entity : entities) {
        Objects.requireNonNull(entity.getType().getId());
        QName qname = Objects.requireNonNull(entity.getType().getQualifiedName());
        entitiesByQName.put(qname, entity);
        addTypes(entity.getType());
      }
      return this;
    }

    public final Builder removeEntities(QName... entityQNames) {
      return removeEntities(Arrays.asList(entityQNames));
    }

    public final Builder removeEntities(Iterable<QName> entityQNames) {
      for (QName qname : entityQNames) {
        // Relationships are removed first, matched by the qualified name of either endpoint's
        // type, so none is left pointing at a removed entity; their relationship entity types are
        // removed as well.
        removeRelationshipsForEntity(qname);
        entitiesByQName.remove(qname);
        allTypesByQName.remove(qname);
      }
      return this;
    }

    @SafeVarargs
    public final Builder addRelationships(Relationship<Datatype>... relationships) {
      return addRelationships(Arrays.asList(relationships));
    }

    /**
     * Keyed by the relationship entity's qualified name, so a second relationship with the same
     * relationship entity replaces the first.
     */
    public Builder addRelationships(Iterable<Relationship<Datatype>> relationships) {
      for (Relationship<Datatype> rel : relationships) {
        Objects.requireNonNull(rel.getRelationshipEntity().getType().getId());
        QName qname = Objects.requireNonNull(rel.getRelationshipEntity().getType().getQualifiedName());
        relationshipsByQName.put(qname, rel);
        addTypes(rel.getRelationshipEntity().getType());
      }
      return this;
    }

    public final Builder removeRelationships(QName... relationshipEntityQNames) {
      return removeRelationships(Arrays.asList(relationshipEntityQNames));
    }

    public final Builder removeRelationships(Iterable<QName> relationshipEntityQNames) {
      for (QName qname : relationshipEntityQNames) {
        relationshipsByQName.remove(qname);
        allTypesByQName.remove(qname);
      }
      return this;
    }

    public final Builder removeRelationshipsForEntity(Entity<Datatype> entity) {
      return removeRelationshipsForEntity(entity.getUuid());
    }

    public final Builder removeRelationshipsForEntity(String entityUuid) {
      // Matches are collected first and removed afterwards, because removing from the map while
      // iterating its entry set would throw ConcurrentModificationException.
      Set<QName> relQNames = new LinkedHashSet<>();
      for (Map.Entry<QName, Relationship<Datatype>> entry : relationshipsByQName.entrySet()) {
        if (entityUuid.equals(entry.getValue().getLeft().getUuid()) || entityUuid.equals(entry.getValue().getRight().getUuid())) {
          relQNames.add(entry.getKey());
        }
      }
      removeRelationships(relQNames);
      return this;
    }

    public final Builder removeRelationshipsForEntity(QName entityQName) {
      Set<QName> relQNames = new LinkedHashSet<>();
      for (Map.Entry<QName, Relationship<Datatype>> entry : relationshipsByQName.entrySet()) {
        if (entityQName.equals(entry.getValue().getLeft().getType().getQualifiedName()) || entityQName.equals(entry.getValue().getRight().getType().getQualifiedName())) {
          relQNames.add(entry.getKey());
        }
      }
      removeRelationships(relQNames);
      return this;
    }

    public Builder addTypes(Datatype... types) {
      return addTypes(Arrays.asList(types));
    }

    public Builder addTypes(Iterable<Datatype> types) {
      for (Datatype dt : types) {
        Objects.requireNonNull(dt.getId());
        QName qname = Objects.requireNonNull(dt.getQualifiedName());
        allTypesByQName.put(qname, dt);
      }
      return this;
    }

    public Builder removeTypes(QName... typeQNames) {
      return removeTypes(Arrays.asList(typeQNames));
    }

    /**
     * Stops at the first qualified name that an entity uses, and names earlier in the argument are
     * already removed by then.
     */
    public Builder removeTypes(Iterable<QName> typeQNames) {
      for (QName qname : typeQNames) {
        Entity<Datatype> entity = entitiesByQName.get(qname);
        if (entity != null) {
          throw new IllegalStateException("Type is used by an entity: type=" + qname + ", entity=" + entity);
        }
        allTypesByQName.remove(qname);
      }
      return this;
    }

    /**
     * Each call builds a new schema from copies of the current contents, so the builder can keep
     * changing afterwards.
     */
    public CdtSchema build() {
      return new CdtSchema(this);
    }
  }
}
