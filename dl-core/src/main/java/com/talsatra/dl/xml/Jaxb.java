package com.talsatra.dl.xml;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.bind.JAXB;

/**
 * JAXB helpers; JAXB failures are thrown as the unchecked {@link javax.xml.bind.DataBindingException}.
 *
 */
public final class Jaxb {
    private Jaxb() { }

    public static <T> Unmarshaller<T> unmarshal(final Class<T> type) {
        return new Unmarshaller<>(type);
    }

    /** Reads XML into instances of a JAXB-annotated type. */
    public static final class Unmarshaller<T> {
        private final Class<T> type;

        private Unmarshaller(final Class<T> type) { this.type = type; }

        public T from(final InputStream is) { return JAXB.unmarshal(is, type); }

        /** The argument is the XML document itself, not a location. */
        public T from(final String xml) { return JAXB.unmarshal(new StringReader(xml), type); }
    }
}
