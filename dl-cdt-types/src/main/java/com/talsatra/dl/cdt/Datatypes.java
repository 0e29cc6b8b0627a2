package com.talsatra.dl.cdt;

import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.NamedTypedValue;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public final class Datatypes {

  public static final String ERROR_MSG_TWO_LISTS_NOT_SUPPORTED = "Can't get the property type because two of the ancestors are lists.";

  private Datatypes() {
    // Utility class
  }

  public static QName qname(String ns, String name) {
    return new QName(ns, name);
  }

  /**
   * Returns a map of the datatype's instance properties. The keys of the
   * map are the property names and the values are the types.
   */
  public static Map<String, Long> getInstancePropertiesAsMap(Datatype dt) {
    // Collectors.toMap throws IllegalStateException on two properties with the same name and
    // NullPointerException on a null instance type.
    return Arrays.stream(dt.getInstanceProperties()).collect(Collectors.toMap(NamedTypedValue::getName, TypedValue::getInstanceType));
  }

  /**
   * Returns the NamedTypedValue for the given nested property.
   */
  public static NamedTypedValue getNestedProperty(Datatype dt, String property, ExtendedDataTypeProvider dtProvider) {
    String[] propertyPath = getNestedPropertyNamesFromDotNotation(property);
    // A dictionary resolves to an unnamed VARIANT without looking up any path segment.
    if (TalsatraTypeLong.DICTIONARY.equals(dt.getId())) {
      return new NamedTypedValue(TalsatraTypeLong.VARIANT);
    }
    int[] indexes = getNestedPropertyIndexes(dt.getId(), propertyPath, dtProvider);
    Long columnDtId = getNestedPropertyInstanceType(dt.getId(), indexes, dtProvider);
    return new NamedTypedValue(property, columnDtId);
  }

  /**
   * Returns the indexes of an array of nested dot-notation properties.
   *
   * This is similar to {@link #getNestedPropertyIndexes(Long, String, ExtendedDataTypeProvider)}, except that the
   * passed in property name is already split on the dots.
   *
   * @param dataTypeId the dtId of the top level Datatype
   * @param propertyNames the nested properties, split on dots.
   * @param dtProvider the dtProvider
   * @return the property indexes
   */
  public static int[] getNestedPropertyIndexes(
      Long dataTypeId,
      String[] propertyNames,
      ExtendedDataTypeProvider dtProvider) {
    // Each step unwraps a list one level to its item type, finds the name, then continues from
    // that property's type. For "child.foo", the first step finds child in reminderjob and the
    // second finds foo in child*.
    int[] propertyIndexes = new int[propertyNames.length];
    for (int i = 0; i < propertyNames.length; i++) {
      Datatype dt = dtProvider.getType(dataTypeId);
      if (dt.isListType()) {
        dt = dtProvider.getType(dt.getTypeof());
      }
      propertyIndexes[i] = getPropertyIndex(dt, propertyNames[i]);
      if (propertyIndexes[i] == -1) {
        throw new IllegalStateException("Property not found [property= " + propertyNames[i] +
            ", dt=" + asString(dt) +
            ", properties=" + Joiner.on(", ").join(dt.getInstanceProperties()));
      }
      dataTypeId = dt.getInstanceProperties()[propertyIndexes[i]].getInstanceType();
    }
    return propertyIndexes;
  }

  /**
   * Returns the indexes of a nested dot-notation property.
   *
   * @param dataTypeId the dtId of the top level Datatype
   * @param propertyNameInDotNotation the nested property in dot notation (i.e. "foo.bar")
   * @param dtProvider the dtProvider
   * @return the property indexes
   */
  public static int[] getNestedPropertyIndexes(
      Long dataTypeId,
      String propertyNameInDotNotation,
      ExtendedDataTypeProvider dtProvider) {
    String[] propertyNames = getNestedPropertyNamesFromDotNotation(propertyNameInDotNotation);
    return getNestedPropertyIndexes(dataTypeId, propertyNames, dtProvider);
  }

  /**
   * Split a nested property name, in dot notation, into its individual property names.
   */
  public static String[] getNestedPropertyNamesFromDotNotation(String propertyNameInDotNotation) {
    // The dot is escaped because split takes a regex. Trailing empty parts are dropped: "a.b."
    // gives [a, b], "a..b" gives [a, "", b], and "." gives an empty array.
    return propertyNameInDotNotation.split("\\.");
  }


  public static Long getNestedPropertyInstanceType(Long dataTypeId, String propertyNameInDotNotation, ExtendedDataTypeProvider dtProvider) {
    int[] indexes = getNestedPropertyIndexes(dataTypeId, propertyNameInDotNotation, dtProvider);
    return getNestedPropertyInstanceType(dataTypeId, indexes, dtProvider);
  }

  /**
   * Returns the final property's own type id without unwrapping it. An empty index array returns
   * dataTypeId unchanged. At most one list may appear along the path, counting the property itself
   * once an ancestor is a list.
   */
  public static Long getNestedPropertyInstanceType(Long dataTypeId, int[] indexes, ExtendedDataTypeProvider dtProvider) {
    // top level datatype, for fail-logging
    Datatype topLevelDt = dtProvider.getType(dataTypeId);
    Datatype propertyDt = null;
    // whether an ancestor of the property is a list
    boolean isAncestorAList = false;
    // Get elementDt from top-level datatype using indexes
    for (int index : indexes) {
      propertyDt = dtProvider.getType(dataTypeId);

      // Grab typeof datatype if the type is a list; only one list is allowed along the path down to elementDt
      if (propertyDt.isListType()) {
        if (isAncestorAList) {
          throw new IllegalStateException(
              ERROR_MSG_TWO_LISTS_NOT_SUPPORTED + " dt=" + topLevelDt + ", indexes=" + Arrays.toString(indexes));
        }
        isAncestorAList = true;
        dataTypeId = propertyDt.getTypeof();
        propertyDt = dtProvider.getType(dataTypeId);
      }
      NamedTypedValue[] ntv = propertyDt.getInstanceProperties();
      // A negative index fails on the array access instead of raising this message.
      if (index >= ntv.length) {
        throw new IllegalStateException("Property index out of bounds. Index was " + index
            + " and " + propertyDt + " only has " + ntv.length + " properties. topLevelDt="
            + topLevelDt + ", indexes=" + Arrays.toString(indexes));
      }
      dataTypeId = ntv[index].getInstanceType();

      // Fetched so that the check after the loop can see whether the final property is itself a
      // list.
      propertyDt = dtProvider.getType(dataTypeId);
    }

    // Check whether the element dt is a list if any of its ancestors are lists
    if (isAncestorAList) {
      if (propertyDt == null) {
        throw new NullPointerException("propertyDt is null");
      }
      if (propertyDt.isListType()) {
        throw new IllegalStateException("Can't get the property type because the property and one of its ancestors are lists."
            + " dt=" + topLevelDt + ", indexes=" + Arrays.toString(indexes));
      }
    }
    return dataTypeId;
  }

  /**
   * Returns true if the given datatype's base type is a list.
   */
  public static boolean isList(Datatype dt) {
    // Looks only at the base id.
    return TalsatraTypeLong.LIST.equals(dt.getBase());
  }

  /**
   * Returns true if one of the ancestor properties of the property given in dot notation is a list.
   *
   * For example:  imagine the following datatypes:
   * <pre>
   * reminderjob
   *    a:Int64
   *    child:List[child*]
   *    b: List[String]
   * child*
   *    foo: Int64
   *    bar: List[Int64]
   * </pre>
   *
   * If we check property "a" the method returns false because <code>a</code> has no list ancestor.
   *
   * If we check property "b" the method returns false because <code>b</code> itself is not checked and has no list ancestor.
   *
   * If we check the property "child.foo" the method returns true because the ancestor <code>child</code> is a list.
   * If we check the property "child.bar" the method returns true because the ancestor <code>child</code> is a list.
   *
   */
  public static boolean isDescendantOfList(Long dataTypeId, String field, ExtendedDataTypeProvider dtProvider) {
    // Names are resolved first, so an unknown name throws before any list check. Only types
    // visited before each step are tested; the final property's own type never is, which is why
    // "b" returns false.
    int[] indexes = getNestedPropertyIndexes(dataTypeId, field, dtProvider);
    // top level datatype, for fail-logging
    Datatype topLevelDt = dtProvider.getType(dataTypeId);
    // Get elementDt from top-level datatype using indexes
    for (int index : indexes) {
      Datatype propertyDt = dtProvider.getType(dataTypeId);
      if (propertyDt.isListType()) {
        return true;
      }
      NamedTypedValue[] ntv = propertyDt.getInstanceProperties();
      if (index >= ntv.length) {
        throw new IllegalStateException("Property index out of bounds. Index was " + index
            + " and " + propertyDt + " only has " + ntv.length + " properties. topLevelDt="
            + topLevelDt + ", indexes=" + Arrays.toString(indexes));
      }
      dataTypeId = ntv[index].getInstanceType();
    }
    return false;
  }

  /**
   * Retrieves the property names and preserves their order
   * @param dt the dt
   * @return the list of property names in the order they were created in the datatype
   */
  public static List<String> getPropertyNames(Datatype dt) {
    // Order follows the instance properties, and duplicate names are kept.
    List<String> names = Lists.newArrayListWithExpectedSize(dt.getInstanceProperties().length);
    for (NamedTypedValue prop : dt.getInstanceProperties()) {
      names.add(prop.getName());
    }
    return names;
  }

  /**
   * Converts a datatype into a String representation thats useful for logging and debugging
   */
  public static String asString(Datatype dt) {
    // A null name is omitted, giving "[id=5, qname=...]" instead of "Person [id=5, qname=...]".
    String name = dt.getName() == null ? "" : dt.getName() + " ";
    return name + "[id=" + dt.getId() + ", qname=" + dt.getQualifiedName() + "]";
  }

  /**
   * Returns the property with the given name as a NamedTypedValue
   */
  public static NamedTypedValue getProperty(Datatype dt, String propertyName) {
    // Never returns null: a missing name throws IllegalStateException from getPropertyIndex.
    return dt.getInstanceProperties()[getPropertyIndex(dt, propertyName)];
  }

  /**
   * Returns the index for a given property name in the given Datatype
   */
  public static int getPropertyIndex(Datatype dt, String propertyName) {
    NamedTypedValue[] fields = dt.getInstanceProperties();
    for (int i = 0; i < fields.length; i++) {
      // Matching is exact and case-sensitive, and the first match wins when names repeat.
      if (fields[i].getName().equals(propertyName)) {
        return i;
      }
    }
    throw new IllegalStateException("Property not found [property=\"" + propertyName +
        "\", dt=" + asString(dt) +
        ", properties=" + Joiner.on(", ").join(fields));
  }
}
