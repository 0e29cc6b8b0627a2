package com.talsatra.dl.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class JaxbTest {
    @XmlRootElement(name = "node")
    public static class Node {
        @XmlAttribute public String host;
    }

    @Test
    public void unmarshals() {
        String xml = "<node host=\"h1\"/>";
        assertEquals("h1", Jaxb.unmarshal(Node.class).from(xml).host);
        assertEquals("h1", Jaxb.unmarshal(Node.class).from(new ByteArrayInputStream(xml.getBytes())).host);
    }
}
