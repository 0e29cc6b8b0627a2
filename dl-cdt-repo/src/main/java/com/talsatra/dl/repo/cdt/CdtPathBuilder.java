/*
 * Resolves a dot-separated field string into a CdtPath by walking the schema one segment at a time
 * from a root entity. A data field adds one step and leaves the walk on the same entity; a
 * relationship field adds the virtual hop plus the relationship entity's field that refers to the
 * target, then moves the walk to the referenced entity. Failures become IllegalArgumentException
 * carrying the partly resolved path and the fields available where resolution stopped.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.Relationship;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Splitter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import javax.xml.namespace.QName;

public class CdtPathBuilder {

  private static final Splitter SPLITTER_ON_DOT = Splitter.on('.');
  private final CdtSchema schema;
  private final ExtendedDataTypeProvider dtp;

  public CdtPathBuilder(CdtSchema schema, ExtendedDataTypeProvider dtp) {
    this.schema = Objects.requireNonNull(schema);
    this.dtp = Objects.requireNonNull(dtp);
  }

  public CdtSchema getSchema() {
    return this.schema;
  }

  public ExtendedDataTypeProvider dtp() {
    return this.dtp;
  }

  public CdtPath build(Entity<Datatype> rootEntity, String pathStr) {
    List<CdtEntityAndField> path = new ArrayList<>();
    Entity<Datatype> currentEntity = rootEntity;
    // The splitter keeps empty segments, so an empty string yields one empty segment and "a..b" an
    // empty middle one; each must still match a field or the build fails.
    List<String> splitPath = SPLITTER_ON_DOT.splitToList(pathStr);
    Queue<String> queue = new ArrayDeque<>(splitPath);
    while (queue.size() > 0) {
      QName currentEntityQName = currentEntity.getType().getQualifiedName();
      String currentField = queue.remove();
      // A null field map from the schema counts as empty, so the segment falls through to the
      // relationship lookup instead of failing here.
      Long fieldDtId = Objects.requireNonNullElse(schema.getDataFields(currentEntity), Map.<String, Long>of()).get(currentField);
      if (fieldDtId != null) {
        Datatype fieldDt = dtp.getType(fieldDtId);
        path.add(new CdtEntityAndField(currentEntity, currentField, fieldDt, false));
      } else {
        Relationship<Datatype> rel = Objects.requireNonNullElse(schema.getRelationshipFields(currentEntity), Map.<String, Relationship<Datatype>>of()).get(currentField);
        if (rel == null) {
          throw new IllegalArgumentException("Invalid path: " + pathStr + ". rootEntity=" + rootEntity.getType().getName() + ", resolvedPath=" + path + ", currentEntity=" + currentEntityQName.getLocalPart()
              + ", currentField=" + currentField + ", availableDataFields=" + schema.getDataFields(currentEntity) + ", availableVirtualFields=" + schema.getRelationshipFields(currentEntity));
        }
        try {
          Entity<Datatype> relEntity = rel.getRelationshipEntity();
          path.add(new CdtEntityAndField(currentEntity, currentField, relEntity.getType(), true));
          // Example: on Order, segment customer adds {Order:customer (virtual)} and the link
          // entity's field pointing at Customer, and the walk continues on Customer.
          Entity<Datatype> referencedEntity = rel.getReferenced(currentField);
          String relEntityField = rel.getRelationshipEntityFieldForReferenceTo(referencedEntity);
          Long relEntityFieldDtId = schema.getDataFields(relEntity).get(relEntityField);
          Datatype relEntityFieldDt = dtp.getType(relEntityFieldDtId);
          path.add(new CdtEntityAndField(relEntity, relEntityField, relEntityFieldDt, false));
          currentEntity = rel.getReferenced(currentField);
        } catch (Exception e) {
          throw new IllegalArgumentException("Invalid path: " + pathStr + ". rootEntity=" + rootEntity.getType().getName() + ", resolvedPath=" + path + ", currentEntity=" + currentEntityQName.getLocalPart()
              + ", currentField=" + currentField + ", availableDataFields=" + schema.getDataFields(currentEntity) + ", availableVirtualFields=" + schema.getRelationshipFields(currentEntity), e);
        }
      }
    }
    return new CdtPath(rootEntity, pathStr, path);
  }

}
