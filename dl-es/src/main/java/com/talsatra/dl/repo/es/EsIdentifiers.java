/*
 * Converts record identifiers held as typed values into strings for Elasticsearch: a single id, a
 * list of ids, or the id taken from a CDT value. Every path ends in the private convertIdToString,
 * which accepts only ids whose type foundation is INTEGER or STRING. The class holds no state, so
 * calls need no order.
 */
package com.talsatra.dl.repo.es;

import com.talsatra.dl.repo.cdt.CdtPersistenceMetadataProvider;
import com.appiancorp.common.xml.XsdLexicalValueConverter;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;

import java.lang.reflect.Array;

/**
 * Provides shared constants and utility methods for working with Elasticsearch record identifiers.
 */
final class EsIdentifiers {

  /**
   * The private constructor blocks instantiation, since the class only offers static helpers.
   */
  private EsIdentifiers() {
  }

  static String convertIdToString(TypedValue idTv, ExtendedDataTypeProvider dtProvider) {
    return convertIdToString(idTv.getInstanceType(), idTv.getValue(), dtProvider);
  }

  private static String convertIdToString(Long typeId, Object value, ExtendedDataTypeProvider dtProvider) {
    if (value == null) {
      throw new NullPointerException("Identifier value must not be null");
    }
    Datatype dt = dtProvider.getTypeSafe(typeId);
    Long foundation = dt.getFoundation();
    // For an INTEGER foundation the value is narrowed with intValue, so a Long holding 5 is
    // converted as the int 5.
    if (TalsatraTypeLong.INTEGER.equals(foundation)) {
      // ensure 32-bit integer semantics consistent with the foundation type
      return XsdLexicalValueConverter.convertToXsdLexicalInt(((Number)value).intValue());
    } else if (TalsatraTypeLong.STRING.equals(foundation)) {
      String s = (String)value;
      // An empty string is rejected with the same exception type as null, so callers see one error
      // for an absent id.
      if (s.isEmpty()) {
        throw new NullPointerException("Identifier value must not be an empty string");
      }
      return s;
    }
    throw new IllegalArgumentException("Identifier must be INTEGER or STRING [dt=" + dt + ", foundation=" + foundation + ", value=" + value + "]");
  }

  private static final String[] EMPTY_STRINGS = new String[0];

  static String[] convertIdsToStrings(TypedValue idsTv, ExtendedDataTypeProvider dtProvider) {
    Datatype dt = dtProvider.getTypeSafe(idsTv.getInstanceType());
    // Only list types are accepted, and each element is converted using the list's element type
    // from getTypeof.
    if (!TalsatraTypeLong.LIST.equals(dt.getBase())) {
      throw new IllegalArgumentException("Argument must be a list type: " + idsTv);
    }
    Object value = idsTv.getValue();
    // A null list gives the shared empty array instead of an error.
    if (value == null) {
      return EMPTY_STRINGS;
    }
    final int length = Array.getLength(value);
    String[] ids = new String[length];
    for (int i = 0; i < length; i++) {
      ids[i] = convertIdToString(dt.getTypeof(), Array.get(value, i), dtProvider);
    }
    return ids;
  }

  static String getIdFromCdtAsString(Datatype dt, TypedValue tv,
      ExtendedDataTypeProvider dtProvider,
      CdtPersistenceMetadataProvider persistenceMdProvider) {

    // The persistence metadata provider extracts the id as a typed value, which is then converted
    // like any single id.
    TypedValue idTv = persistenceMdProvider.getIdFromCdt(dt, tv);
    return convertIdToString(idTv, dtProvider);
  }
}
