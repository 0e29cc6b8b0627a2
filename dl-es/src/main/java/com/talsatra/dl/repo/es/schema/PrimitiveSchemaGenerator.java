/*
 * An abstract subclass of SchemaGenerator that adds no members of its own.
 */
package com.talsatra.dl.repo.es.schema;

public abstract class PrimitiveSchemaGenerator extends SchemaGenerator {
}
