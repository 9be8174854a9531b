// Stand-in for the engine's data source configurations: names imported per scope from a file
// <datasources><datasource name="..."/>...</datasources>.
package com.inet.report.config.datasource;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataSourceConfigurationManager {
    private static final Map<Integer, Set<String>> SOURCES = new HashMap<>();

    public static synchronized boolean exists( String name ) {
        return SOURCES.values().stream().anyMatch( names -> names.contains( name ) );
    }

    public static synchronized void importDataSourceConfigurations( int scope, File file ) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getElementsByTagName( "datasource" );
        Set<String> names = SOURCES.computeIfAbsent( scope, key -> new HashSet<>() );
        for( int i = 0; i < list.getLength(); i++ ) {
            names.add( ((Element)list.item( i )).getAttribute( "name" ) );
        }
    }
}
