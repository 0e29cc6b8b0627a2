/*
 * Translates record datatypes into an Elasticsearch index mapping and restores a schema from such
 * a mapping. toEsMapping loads the schema's types and persistence metadata into in-memory
 * providers. For each data entity, it merges the field mappings into one strict top-level
 * properties map and stores the type's JSON schema and persistence metadata as strings under
 * _meta, keyed by the type key. The reserved _t and _ts fields are added last. Field mapping
 * recurses: mapFields maps each instance property through mapField, which picks a generator for
 * the field's type and calls it with a child context, so nested records come back through map.
 * fromEsMapping reads only the _meta part back, for one type key.
 */
package com.talsatra.dl.repo.es.schema;

import com.talsatra.dl.cdt.InMemoryExtendedDataTypeProvider;
import com.talsatra.dl.repo.Entity;
import com.talsatra.dl.repo.PersistenceMetadata;
import com.talsatra.dl.repo.PersistenceMetadataImpl;
import com.talsatra.dl.repo.Schema;
import com.talsatra.dl.repo.cdt.CdtEntity;
import com.talsatra.dl.repo.cdt.CdtSchema;
import com.talsatra.dl.repo.cdt.InMemoryCdtPersistenceMetadataProvider;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.json.JsonContext;
import com.appiancorp.type.json.JsonConverter;
import com.appiancorp.type.json.JsonDatatypes;
import com.appiancorp.type.json.JsonObject;
import com.appiancorp.type.value.Facade;
import com.appiancorp.type.value.TvFacade;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecordSchemaGenerator extends SchemaGenerator {
  
  /**
   * Prepended to an attribute's key when a field already uses that key, so both entries survive in
   * the mapping.
   */
  private static final char ATTR_COLLISION_PREFIX = '@';
  
  /**
   * Keys inside each type's _meta entry; metadataMap writes them and fromEsMapping reads them, so
   * both must agree.
   */
  private static final String DATATYPE_KEY = "dt";
  private static final String PERSISTENCE_METADATA_KEY = "pmd";

  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    // Nested records map to strict nested objects, so Elasticsearch rejects documents that carry
    // fields the mapping does not declare.
    return ImmutableMap.of("type", "nested", "dynamic", "strict", "properties", mapFields(dt, ctx));
  }
  
  /**
   * Maps a top-level entity's fields and rejects any field whose key is _ts or _t. toEsMapping
   * later puts its own mappings under those keys, which would otherwise silently replace the
   * field.
   */
  private Map<String, Object> propertiesMap(Datatype dt, SchemaGeneratorContext ctx) {
    try {
      Map<String, Object> fields = mapFields(dt, ctx);
      if (fields.containsKey("_ts")) {
        throw new IllegalStateException(
            "Datatype "
                + dt.getName()
                + " contains a reserved field - `"
                + "_ts"
                + "`");
      }
      if (fields.containsKey("_t")) {
        throw new IllegalStateException(
            "Datatype "
                + dt.getName()
                + " contains a reserved field - `"
                + "_t"
                + "`");
      }
      return fields;
    } catch (StackOverflowError e) {
      throw new UnsupportedOperationException(
          "Circular references between types used in ES are not allowed. "
              + "Could not produce schema for data type: "
              + dt);
    }
  }
  
  /**
   * Builds the single-entry _meta map for one type, holding its JSON schema string and its
   * persistence metadata string under getTypeKey(dt).
   */
  private Map<String, Object> metadataMap(Datatype dt, SchemaGeneratorContext ctx) {
    PersistenceMetadata md = ctx.getPersistenceMdProvider().get(dt);
    String dtJsonStr = getSchemaJsonString(ctx.getDtProvider(), dt);
    String pmdJsonStr = getPersistenceMdJsonString(md);
    Map<String, Object> metadataMap = ImmutableMap.<String, Object>builder()
        .put(DATATYPE_KEY, dtJsonStr)
        .put(PERSISTENCE_METADATA_KEY, pmdJsonStr)
        .build();
    return ImmutableMap.of(getTypeKey(dt), metadataMap);
  }
  
  public static Map<String, Object> toEsMapping(Schema<Datatype> schema) {
    // The provider starts from the bootstrap types and receives every schema type, so the field
    // types that entities reference can be resolved.
    InMemoryExtendedDataTypeProvider dtProvider =
        InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    dtProvider.addDatatypes(schema.getAllTypes());

    // Persistence metadata is registered only for data entities; metadataMap looks it up through
    // the shared context.
    InMemoryCdtPersistenceMetadataProvider mdProvider =
        InMemoryCdtPersistenceMetadataProvider.getEmptyInstance();
    for (Entity<Datatype> entity : schema.getDataEntities()) {
      mdProvider.add(entity.getType(), entity.getPersistenceMetadata());
    }

    Map<String, Object> metadata = Maps.newLinkedHashMap();
    Map<String, Object> properties = Maps.newLinkedHashMap();
    SchemaGeneratorContext ctx = SchemaGeneratorContext.builder(
        dtProvider,
        mdProvider).build();

    RecordSchemaGenerator recordSchemaGenerator = new RecordSchemaGenerator();
    // All entities share one properties map, so when two entities map the same key, the later
    // entity's mapping replaces the earlier one.
    for (Entity<Datatype> entity : schema.getDataEntities()) {
      Datatype dt = entity.getType();
      metadata.putAll(recordSchemaGenerator.metadataMap(dt, ctx));
      properties.putAll(recordSchemaGenerator.propertiesMap(dt, ctx));
    }

    // Added after the loop; propertiesMap has already rejected entity fields that use these keys.
    properties.put("_t", ImmutableMap.of("type", EsType.KEYWORD.getName()));
    properties.put("_ts", TimestampSchemaGenerator.MAPPING);

    return ImmutableMap.<String, Object>builder()
        .put("dynamic", "strict")
        .put("properties", properties)
        .put("_meta", metadata)
        .build();
  }
  
  private static Map<String, Object> getSchemaJson(InMemoryExtendedDataTypeProvider dtp, Datatype dt) {
    JsonContext jsonContext =
        new JsonContext(dtp)
            .embedSchema()
            .excludeSystemTypesFromSchema()
            .includeTypesWithNegativeIdsInSchema();
    // fromEsMapping reads the first element of the serialized list as the entity's own type and
    // the rest as supporting types, so the order of this list decides which type is restored as
    // the entity.
    List<Datatype> types = Lists.newArrayList();
    types.addAll(dtp.getReferencedTypes(dt.getId()));
    List<Datatype> nonSystemTypes =
        types.stream().filter(type -> !type.isFoundationType()).collect(Collectors.toList());
    TypedValue tv = JsonDatatypes.toTypedValue(nonSystemTypes, dtp);
    return (Map<String, Object>) JsonConverter.toJsonObject(tv, jsonContext);

  }
  
  public static String getSchemaJsonString(InMemoryExtendedDataTypeProvider dtp, Datatype dt) {
    Map<String, Object> schemaJson = getSchemaJson(dtp, dt);
    return jsonToString(schemaJson);
  }

  private static Map<String, Object> getPersistenceMdJson(PersistenceMetadata pmd) {
    return pmd.toJsonMap();
  }

  public static String getPersistenceMdJsonString(PersistenceMetadata pmd) {
    Map<String, Object> pmdJson = getPersistenceMdJson(pmd);
    return jsonToString(pmdJson);
  }

  private static String jsonToString(Map<String, Object> json) {
    return JsonObject.toString(json);
  }
  
  public static Schema<Datatype> fromEsMapping(Map<String, Object> mappingSourceJson,
      String typeKey) {
    InMemoryExtendedDataTypeProvider dtProvider =
        InMemoryExtendedDataTypeProvider.getInstanceWithBootstrapTypes();
    JsonContext ctx = new JsonContext(dtProvider)
        .includeTypesWithNegativeIdsInSchema()
        .embedSchema()
        .excludeSystemTypesFromSchema();
    // A mapping with no _meta, or with no entry for typeKey, ends in a NullPointerException below.
    @SuppressWarnings("unchecked")
    Map<String, Object> metaField = (Map<String, Object>) mappingSourceJson.get("_meta");

    @SuppressWarnings("unchecked")
    Map<String, Object> pmdJson =
        (Map<String, Object>) JsonObject.newJsonObject(
            (String) ((Map<String, Object>) metaField.get(typeKey)).get(PERSISTENCE_METADATA_KEY));
    PersistenceMetadata pmd = PersistenceMetadataImpl.fromJsonMap(pmdJson);

    // metadataMap stored both values as JSON strings, so each is parsed here rather than read as a
    // nested object.
    TypedValue allDtsAsTv =
        JsonConverter.fromJson(
            (String) ((Map<String, Object>) metaField.get(typeKey)).get(DATATYPE_KEY),
            ctx);

    Facade<TypedValue> serializedDts = TvFacade.create(allDtsAsTv, dtProvider);

    CdtSchema.Builder schema = CdtSchema.builder();

    // Starts at 1 because element 0 is the entity's type. That type is converted after the loop,
    // once every other type has been added to dtProvider, and it is registered only as the entity,
    // not through addTypes.
    for (int i = 1; i < serializedDts.count(); i++) {
      Datatype dt = JsonDatatypes.toDatatype(serializedDts.nth(i).wrapped(), dtProvider);
      dtProvider.addDatatypes(dt);
      schema.addTypes(dt);
    }

    TypedValue mappedDt = serializedDts.nth(0).wrapped();

    Datatype dt = JsonDatatypes.toDatatype(mappedDt, dtProvider);

    Entity<Datatype> entity = CdtEntity.entity(dt, pmd);

    return schema.addEntities(entity).build();
  }
  
  /**
   * Maps the fields of the given type, merging in its attributes
   */
  private Map<String, Object> mapFields(Datatype dt, SchemaGeneratorContext ctx) {
    Map<String, Object> m = newMap();
    // Special handling for data types with attributes

    NamedTypedValue attributesProp = null;

    for (NamedTypedValue field : dt.getInstanceProperties()) {
      if ("@attributes".equals(field.getName())) {
        attributesProp = field;
      } else {
        String fieldKey = getFieldKey(dt, field.getName());
        m.put(fieldKey, mapField(dt, field, ctx));
      }
    }

    // Attributes are merged after the fields so the collision check sees every field key, wherever
    // @attributes appears. For example, a field key id plus an attribute id gives id for the field
    // and @id for the attribute.
    if (attributesProp != null) {
      @SuppressWarnings("unchecked")
      Map<String, Object> attributes =
          (Map<String, Object>) mapField(dt, attributesProp, ctx).get("properties");

      // The @nil entry of the attributes mapping is never merged into the result.
      attributes.remove("@nil");

      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
        String key = entry.getKey();
        if (m.containsKey(key)) {
          // An attribute may share its name with a field of this type.
          // In case of a name collision add a prefix to the attribute name.
          key = ATTR_COLLISION_PREFIX + key;
        }
        m.put(key, entry.getValue());
      }
    }

    return m;

  }

  private Map<String, Object> mapField(
      Datatype parentDt,
      NamedTypedValue field,
      SchemaGeneratorContext ctx) {
    // The generator is chosen by the field's declared type id, and the child context records the
    // parent type and field name for it; for record types, this leads back into map and mapFields.
    Long typeId = field.getInstanceType();
    SchemaGenerator schemaGenerator =
        SchemaGeneratorResolver.getSchemaGenerator(typeId, ctx.getDtProvider());
    SchemaGeneratorContext fieldCtx = SchemaGeneratorContext.builder(ctx)
        .dtAndField(parentDt, field.getName())
        .build();
    return schemaGenerator.map(typeId, fieldCtx);
  }
}
