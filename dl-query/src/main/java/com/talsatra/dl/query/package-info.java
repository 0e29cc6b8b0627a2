/**
 * Makes JAXB namespace-qualify local elements in this package's XML schema.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED)
package com.talsatra.dl.query;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
