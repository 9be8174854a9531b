// Stand-in for the reporting engine's class loading helpers: the JDK's own XML factories.
package com.inet.classloader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

public class LoaderUtils {
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        return DocumentBuilderFactory.newDefaultInstance();
    }

    public static TransformerFactory newTransformerFactory() {
        return TransformerFactory.newDefaultInstance();
    }
}
