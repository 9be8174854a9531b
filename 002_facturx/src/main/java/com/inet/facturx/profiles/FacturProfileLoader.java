/*
 * Builds the element tree of a Factur-X profile from its XML Schema and caches one tree per level
 * for the whole JVM. loadProfile resolves the name to a level and, under the lock of the static
 * cache, calls read. read parses the main schema and its direct imports into the types map,
 * gathers namespace prefixes, walks the tree from the first element declaration through element
 * and content, and then attaches business terms and descriptions with applyTerms. The types and
 * namespaces maps are scratch state of one read.
 */
package com.inet.facturx.profiles;

import com.inet.facturx.error.FacturErrorCode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.factur.FacturModelProvider;
import com.inet.report.renderer.factur.model.Namespace;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loads the model of a profile from its schema in the validator jar, with the business terms and
 * descriptions of the data file beside this class.
 */
public class FacturProfileLoader implements FacturModelProvider
{
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    /**
     * One model per level, shared by all loader instances; filled lazily and never cleared.
     */
    private static final Map<FacturLevel, FacturProfileModelImpl> MODELS = new EnumMap<>( FacturLevel.class );

    /**
     * Named type definitions of every parsed schema document, keyed by target namespace, a blank
     * and the type name.
     */
    private final Map<String, Element> types = new HashMap<>();
    /**
     * Namespace URI to the prefix declared for it on the main schema element.
     */
    private final Map<String, Namespace> namespaces = new HashMap<>();

    /**
     * @param profile the profile name, e.g. "MINIMUM", "BASIC WL", "EN16931"
     * @return the model of the profile
     * @throws ReportException if the profile is unknown or its schema cannot be read
     */
    public FacturProfileModelImpl loadProfile( String profile ) throws ReportException
    {
        FacturLevel level = FacturLevel.of( profile );
        try {
            // Thrown inside the try so that an unknown name reaches the caller as the same
            // ReportException with FacturError as a read failure.
            if( level == null ) {
                throw new IllegalArgumentException( "Unknown Factur-X profile: " + profile );
            }
            // Lookup and insert share the lock, so each level is read at most once successfully; a
            // failed read stores nothing and the next call tries again. The lock also keeps two
            // reads from sharing the instance maps at once.
            synchronized( MODELS ) {
                FacturProfileModelImpl model = MODELS.get( level );
                if( model == null ) {
                    MODELS.put( level, model = read( level ) );
                }
                return model;
            }
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, FacturErrorCode.FacturError );
        }
    }

    private FacturProfileModelImpl read( FacturLevel level ) throws Exception
    {
        types.clear();
        namespaces.clear();
        URL url = FacturValidator.resource( level.schema() );
        Element schema = parse( url );
        // Imports are resolved relative to the main schema's URL; only their type definitions are
        // kept, and imports inside imported files are not followed.
        for( Element imported : children( schema, "import" ) ) {
            parse( new URL( url, imported.getAttribute( "schemaLocation" ) ) );
        }
        NamedNodeMap attributes = schema.getAttributes();
        for( int i = 0; i < attributes.getLength(); i++ ) {
            Attr attr = (Attr)attributes.item( i );
            // Only prefixed declarations count, since a plain xmlns attribute has no prefix; the
            // XML Schema namespace itself is left out.
            if( "xmlns".equals( attr.getPrefix() ) && !XS.equals( attr.getValue() ) ) {
                namespaces.put( attr.getValue(), new Namespace( attr.getLocalName(), attr.getValue() ) );
            }
        }
        // The first top-level element declaration of the main schema is the root, which occurs
        // exactly once.
        Element rootDecl = children( schema, "element" ).get( 0 );
        ModelNodeImpl root = element( rootDecl, null, 1, 1 );
        applyTerms( root );
        return new FacturProfileModelImpl( level, root, new ArrayList<>( namespaces.values() ) );
    }

    private Element parse( URL url ) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware( true );
        Element schema = factory.newDocumentBuilder().parse( url.toString() ).getDocumentElement();
        String tns = schema.getAttribute( "targetNamespace" );
        for( Element type : children( schema, null ) ) {
            if( type.getLocalName().endsWith( "Type" ) ) {
                types.put( tns + ' ' + type.getAttribute( "name" ), type );
            }
        }
        return schema;
    }

    private static List<Element> children( Element parent, String localName )
    {
        List<Element> list = new ArrayList<>();
        for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
            // Only elements in the XML Schema namespace count, which skips text, comments and
            // foreign elements; a null localName accepts every such element.
            if( node instanceof Element el && XS.equals( el.getNamespaceURI() ) && (localName == null || localName.equals( el.getLocalName() )) ) {
                list.add( el );
            }
        }
        return list;
    }

    private static String tns( Element el )
    {
        // The target namespace comes from the document that declares the element, so elements of
        // an imported schema get that schema's namespace.
        return el.getOwnerDocument().getDocumentElement().getAttribute( "targetNamespace" );
    }

    /**
     * @return the type definition that a QName attribute refers to, or null for a built-in type
     */
    private Element typeOf( Element el, String attribute )
    {
        String qname = el.getAttribute( attribute );
        int colon = qname.indexOf( ':' );
        // An unprefixed name looks up the default namespace in scope at el; a type that is neither
        // built-in nor indexed also yields null.
        String uri = el.lookupNamespaceURI( colon < 0 ? null : qname.substring( 0, colon ) );
        return XS.equals( uri ) ? null : types.get( uri + ' ' + qname.substring( colon + 1 ) );
    }

    /**
     * @return the name of the built-in type that the simple content of a type derives from, or null
     */
    private String valueType( Element type )
    {
        // Follows simpleContent and derivation bases through the indexed types until it reaches a
        // built-in base, whose prefix is dropped, so base xs:decimal gives decimal. The first
        // content child decides, so a type with only a sequence gives null and its node takes no
        // value.
        for( Element content : children( type, null ) ) {
            String name = content.getLocalName();
            if( name.equals( "simpleContent" ) ) {
                return valueType( content );
            }
            if( name.equals( "extension" ) || name.equals( "restriction" ) ) {
                Element base = typeOf( content, "base" );
                return base == null ? content.getAttribute( "base" ).replaceFirst( ".*:", "" ) : valueType( base );
            }
        }
        return null;
    }

    private ModelNodeImpl element( Element decl, ModelNodeImpl parent, int min, int max )
    {
        // Without a type attribute, the anonymous type is the first schema child of the
        // declaration.
        Element type = decl.hasAttribute( "type" ) ? typeOf( decl, "type" ) : children( decl, null ).get( 0 );
        String valueType = type == null ? decl.getAttribute( "type" ).replaceFirst( ".*:", "" ) : valueType( type );
        ModelNodeImpl node = ModelNodeImpl.create( decl.getAttribute( "name" ), parent, namespaces.get( tns( decl ) ), min, max, false,
                                                   valueType == null ? null : new ModelNodeImpl.XsdType( valueType ), 0 );
        if( type != null ) {
            if( hasChargeIndicator( type ) ) {
                // an allowance or charge: one branch for charges (true) and one for allowances (false)
                for( String indicator : new String[] { "true", "false" } ) {
                    // Each branch has the element's namespace, occurs at most once, takes no value
                    // and receives the whole content of the type, so every child path exists under
                    // both true and false.
                    ModelNodeImpl branch = new ModelNodeImpl( indicator, node, node.getNamespace(), 0, 1, false, null, 0 );
                    node.children.add( branch );
                    content( type, branch );
                }
            } else {
                content( type, node );
            }
        }
        return node;
    }

    private boolean hasChargeIndicator( Element type )
    {
        // Only ChargeIndicator elements in a direct sequence of the type are found, not those in
        // nested or inherited content.
        for( Element sequence : children( type, "sequence" ) ) {
            for( Element el : children( sequence, "element" ) ) {
                if( el.getAttribute( "name" ).equals( "ChargeIndicator" ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the attributes and child elements of a type to the node.
     */
    private void content( Element type, ModelNodeImpl node )
    {
        for( Element part : children( type, null ) ) {
            switch( part.getLocalName() ) {
                // For a derivation, the base type's attributes and children are added first and
                // the part's own after them; a simpleContent finds no base and just recurses to
                // its extension.
                case "simpleContent", "extension" -> {
                    Element base = typeOf( part, "base" );
                    if( base != null ) {
                        content( base, node );
                    }
                    content( part, node );
                }
                case "attribute" -> {
                    int min = "required".equals( part.getAttribute( "use" ) ) ? 1 : 0;
                    String valueType = part.getAttribute( "type" ).replaceFirst( ".*:", "" );
                    node.children.add( new ModelNodeImpl( part.getAttribute( "name" ), node, node.getNamespace(), min, 1, true,
                                                          new ModelNodeImpl.XsdType( valueType ), 0 ) );
                }
                case "sequence", "choice" -> {
                    List<Element> elements = children( part, "element" );
                    // In a choice of two or more elements each alternative becomes optional, since
                    // only one of them appears; a one-element choice keeps its own minOccurs.
                    boolean choice = part.getLocalName().equals( "choice" ) && elements.size() > 1;
                    for( Element el : elements ) {
                        int min = choice || "0".equals( el.getAttribute( "minOccurs" ) ) ? 0 : 1;
                        String maxOccurs = el.getAttribute( "maxOccurs" );
                        int max = maxOccurs.isEmpty() ? 1 : maxOccurs.equals( "unbounded" ) ? Integer.MAX_VALUE : Integer.parseInt( maxOccurs );
                        node.children.add( element( el, node, min, max ) );
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Reads the data file: one line per node, indented by one blank per level, "name [terms] [description]";
     * terms are comma separated, e.g. "BT-29,BT-29-1".
     */
    private static void applyTerms( ModelNodeImpl root ) throws Exception
    {
        try( BufferedReader reader = new BufferedReader( new InputStreamReader(
                        FacturProfileLoader.class.getResourceAsStream( "terms.txt" ), StandardCharsets.UTF_8 ) ) ) {
            List<ModelNodeImpl> stack = new ArrayList<>();
            for( String line; (line = reader.readLine()) != null; ) {
                String text = line.strip();
                if( text.isEmpty() || text.startsWith( "#" ) ) {
                    continue;
                }
                // Since text starts at the first non-blank, its index is the count of leading
                // blanks, so two blanks give depth 2 and the parent stack[1].
                int depth = line.indexOf( text );
                String[] parts = text.split( " ", 2 );
                ModelNodeImpl parent = depth == 0 ? null : stack.get( depth - 1 );
                ModelNodeImpl node = parent == null ? (parts[0].equals( root.getName() ) ? root : null) : child( parent, parts[0] );
                // After trimming to depth entries and pushing, stack[d] holds the latest node at
                // depth d; nodes missing from this profile are pushed as null, so their whole
                // subtree resolves to null through child.
                while( stack.size() > depth ) {
                    stack.remove( stack.size() - 1 );
                }
                stack.add( node );
                if( node == null || parts.length < 2 ) {
                    continue; // not in this profile
                }
                String rest = parts[1];
                // A business term list must come first, so "BT-29,BT-29-1 Seller id" gives the
                // terms BT-29 and BT-29-1 and the description "Seller id"; terms with no text
                // leave the description null.
                if( rest.startsWith( "BT-" ) || rest.startsWith( "BG-" ) ) {
                    String[] terms = rest.split( " ", 2 );
                    node.businessTerms = List.of( terms[0].split( "," ) );
                    rest = terms.length > 1 ? terms[1] : null;
                }
                node.description = rest;
            }
        }
    }

    private static ModelNodeImpl child( ModelNodeImpl parent, String name )
    {
        if( parent != null ) {
            for( ModelNodeImpl child : parent.getChildren() ) {
                if( child.getName().equals( name ) ) {
                    return child;
                }
            }
        }
        return null;
    }
}
