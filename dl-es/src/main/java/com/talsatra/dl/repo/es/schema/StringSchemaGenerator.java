/*
 * Maps string datatypes to a keyword field by default, or to a text field with an analyzer when
 * the enclosing datatype's persistence metadata lists the current field among its text properties.
 */
package com.talsatra.dl.repo.es.schema;

import com.talsatra.dl.repo.PersistenceMetadata;
import com.appiancorp.suiteapi.type.Datatype;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class StringSchemaGenerator extends PrimitiveSchemaGenerator {

  @Override
  public Map<String, Object> map(Datatype dt, SchemaGeneratorContext ctx) {
    final boolean isTextField;
    final String analyzerKey;

    // Both are present only in a context built with dtAndField; a string with no enclosing field
    // stays keyword.
    if (ctx.getDt().isPresent() && ctx.getDtField().isPresent()) {
      Datatype ctxDt = ctx.getDt().get();
      String ctxDtField = ctx.getDtField().get();

      PersistenceMetadata pmd = ctx.getPersistenceMdProvider().get(ctxDt);
      if (pmd != null) {
        isTextField = pmd.getTextProperties().containsKey(ctxDtField);
        analyzerKey = pmd.getTextProperties().get(ctxDtField);
      } else {
        isTextField = false;
        analyzerKey = null;
      }
    } else {
      isTextField = false;
      analyzerKey = null;
    }

    if (!isTextField) {
      return ImmutableMap.of(
          "type", EsType.KEYWORD.getName());
    } else {
      return ImmutableMap.of(
          "type", EsType.TEXT.getName(),
          "analyzer", analyzerKey);
    }
  }

}
