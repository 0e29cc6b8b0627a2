/*
 * JAXB adapter that writes a FilterOperator as its symbol and reads either the symbol or the
 * constant name back.
 */
package com.talsatra.dl.query;

import javax.xml.bind.annotation.adapters.XmlAdapter;

final class FilterOperatorAdapter extends XmlAdapter<String, FilterOperator> {

  @Override
  public String marshal(FilterOperator operator) throws Exception {
    return operator.getSymbol();
  }

  @Override
  public FilterOperator unmarshal(String symbol) throws Exception {
    FilterOperator fo = FilterOperator.get(symbol);
    // When get finds no operator for the text, the same text goes to valueOf, so the constant name
    // is accepted as input too.
    return null != fo ? fo : FilterOperator.valueOf(symbol);
  }

}
