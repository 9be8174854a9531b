/*
 * Collects Factur-X field values keyed by model node, grouped into occurrences for repeatable
 * nodes, and turns them into an indented XML byte array. Callers feed values through addValue,
 * which files each one under the occurrence selected by its nearest repeatable ancestor's count,
 * then call buildXml and read getErrors afterwards. buildXml first writes the model tree in model
 * order through writeNode, registering each element under a path#occurrence key in elementsByKey.
 * A second pass sorts the numbered nodes so that parents come first, and writeOrderedNode places
 * any node whose key is still absent, reusing registered elements as parents or anchors.
 * Validation problems never throw; they are collected as ReportException entries.
 */
package com.inet.facturx;

import com.inet.classloader.LoaderUtils;
import com.inet.facturx.error.FacturErrorCode;
import com.inet.facturx.profiles.FacturProfileModelImpl;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.Namespace;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class that supports building and validating XML documents for Factur-X
 */
public class FacturXmlWriter {

  /**
   * Source of the root node and of the namespace declarations used by buildXml.
   */
  private FacturProfileModelImpl profileModel;

  /**
   * Index i holds the values of occurrence i. Entry 0 is created by the constructor, so get(0)
   * always works, and addValue appends each further map when a count first exceeds the list size.
   */
  private List<Map<FacturModelNode, Object>> occurrenceValues = new LinkedList<>();
  /**
   * Per node, how often addValue stored it or opened a new occurrence for it. For a repeatable
   * node the count minus one is the occurrence its descendants currently write into, and writeNode
   * uses the count as the number of elements to emit.
   */
  private Map<FacturModelNode, Integer> occurrenceCounts = new HashMap<>();
  /**
   * Filled by addValue and both write passes instead of throwing, so one build reports every
   * problem.
   */
  private List<ReportException> errors = new ArrayList<>();

  /**
   * Parses textual decimal input in the report locale, so "1.234,5" under a German locale reads as
   * 1234.5.
   */
  private NumberFormat numberFormat;
  /**
   * Writes decimals with a dot and at most two fraction digits, whatever the locale, and drops
   * trailing zeros: 1234.5 gives "1234.5", 3.10 gives "3.1" and 7 gives "7".
   */
  private DecimalFormat decimalFormat;
  /**
   * Maps "path#occurrence" keys to created elements. writeNode fills it in the first pass, and
   * writeOrderedNode reads it to find parent elements and to skip keys that already exist.
   */
  private Map<String, Element> elementsByKey = new HashMap<>();

  /**
   * @param model the model used to build the XML document
   */
  public FacturXmlWriter( @Nonnull FacturProfileModelImpl model ) {
    this.profileModel = model;
    // Occurrence 0 must exist before addValue or collectAncestors reads it.
    occurrenceValues.add( new HashMap<>() );
    try {
      // Any failure here, such as having no current render session, drops to the catch branch.
      Locale locale = RenderSession.getCurrent().getMainEngine().getLocale();
      numberFormat = NumberFormat.getNumberInstance( locale );
      // Output symbols are fixed to English, while only the parser follows the report locale.
      decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
    } catch( Exception e ) { // fall back to the default locale
      // Logged at debug level only; construction goes on with the JVM default locale.
      FacturXPlugin.LOGGER.debug( e );
      numberFormat = NumberFormat.getNumberInstance( Locale.getDefault() );
      decimalFormat = new DecimalFormat( "0.##", new DecimalFormatSymbols( Locale.ENGLISH ) );
    }
  }

  /**
   *
   * @return all exceptions that occurred while adding values
   */
  public List<ReportException> getErrors() {
    // Returns a copy, so callers cannot change the internal list.
    return new ArrayList<>( errors );
  }

  /**
   * Adds the given value to the XML document
   * @param key the model field to be added to the document
   * @param value the value
   */
  public void addValue( @Nonnull FacturModelNode key, Object value ) {
    // The value is still stored below. Both write passes then raise NotAllowedValue for it again
    // and write no text.
    if( value != null && key.getType() == null ) {
      errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.NotAllowedValue, key.getDescription(), value ) );
    }

    // Nodes without a repeatable ancestor always land in occurrence 0.
    int occurrenceNumber = 0;
    // The node itself counts when its own maximum is above 1.
    FacturModelNode parentNode = findRepeatingAncestor( key );
    if( parentNode != null ) {
      Integer val = occurrenceCounts.get( parentNode );
      if( val == null ) {
        val = 1;
      }
      // A count of 1 follows the first store, so the newest opened occurrence is the count minus
      // one. No count yet means the ancestor was never added, which also maps to occurrence 0.
      occurrenceNumber = val - 1;
    }

    // Example for a repeatable line node L: addValue(L, null) stores L in occurrence 0 and sets
    // its count to 1, so children land in occurrence 0. A second addValue(L, null) finds L there,
    // raises the count to 2 and appends a map, so later children land in occurrence 1.
    if( occurrenceValues.get( occurrenceNumber ).containsKey( key ) ) {
      // There is already a value for this field in the current occurrence
      if( key.getMaxOccurrence() > 1 && value == null ) {
        // a null value for a repeatable field starts a new occurrence
        int newOccurrenceNumber = incrementOccurrence( key );
        // A count exceeds the list size by at most one at this point, so appending one map keeps
        // index count-1 valid.
        if( occurrenceValues.size() < newOccurrenceNumber ) {
          occurrenceValues.add( new HashMap<>() );
        }
      } else {
        // The value was set twice
        errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.DoubleValue, key.getDisplayName(), value ) );
      }
    } else {
      // Null is stored as well. Presence of the key, not its value, marks the field as taken,
      // which is what lets a null on a repeatable node open the next occurrence.
      occurrenceValues.get( occurrenceNumber ).put( key, value );
      // The count rises for non-repeatable nodes too, but it bounds writeNode's loop only for
      // repeatable ones.
      int newOccurrenceNumber = incrementOccurrence( key );
      if( occurrenceValues.size() < newOccurrenceNumber ) {
        occurrenceValues.add( new HashMap<>() );
      }
    }
  }

  /**
   * Returns the node's count after adding one, so the first call yields 1.
   */
  private int incrementOccurrence( @Nonnull FacturModelNode key ) {
    Integer val = occurrenceCounts.get( key );
    if( val == null ) {
      val = 0;
    }
    occurrenceCounts.put( key, ++val );
    return val;
  }

  /**
   * Builds the elementsByKey key. writeNode passes an occurrence index and writeOrderedNode passes
   * a node number, so both share one key space.
   */
  private String getElementKey( FacturModelNode node, int occurrenceNumber ) {
    return node.getPath() + "#" + occurrenceNumber;
  }

  /**
   * Walks up from the node itself and returns the first node allowed more than once, or null once
   * the root is passed.
   */
  private FacturModelNode findRepeatingAncestor( FacturModelNode key ) {
    if( key.getMaxOccurrence() > 1 ) {
      return key;
    }
    if( key.getParent() == null ) {
      return null;
    }
    return findRepeatingAncestor( key.getParent() );
  }

  /**
   * Builds an XML document out of the given values
   * @return the xml document as byte array
   * @throws ParserConfigurationException
   * @throws TransformerException
   */
  public byte[] buildXml() throws ParserConfigurationException, TransformerException {
    // Collect all nodes that have a value, including their parents
    HashSet<FacturModelNode> nodes = collectAncestors();

    // The root element gets the model root's prefixed name, and the nodes set from
    // collectAncestors decides which optional nodes are written below it.
    FacturModelNode root = profileModel.getRoot();

    DocumentBuilder builder = LoaderUtils.newDocumentBuilderFactory().newDocumentBuilder();
    Document xmlDocument = builder.newDocument();

    // Add the root node
    Element rootNode = xmlDocument.createElement( root.getNamespace().getQualifiedName() + ":" + root.getName() );
    xmlDocument.appendChild( rootNode );

    // Each profile namespace is declared on the root with its prefix, since elements are created
    // with prefixed names through createElement rather than createElementNS.
    for( Namespace ns : profileModel.getNamespaces() ) {
      rootNode.setAttribute( "xmlns:" + ns.getQualifiedName(), ns.getIdentifier() );
    }

    for( FacturModelNode node : root.getChildren() ) {
      // First pass: the full tree in model child order, starting at occurrence 0. Repeatable nodes
      // expand to all their occurrences inside writeNode.
      writeNode( node, xmlDocument, rootNode, nodes, 0 );
    }

    // Order nodes based on nodeNumber, but only for nodes that have a number
    List<FacturModelNode> orderedNodes = Arrays.asList( nodes.stream() //
        .filter( node -> node.getNodeNumber() > 0 ) //
        .sorted( Comparator.comparing( FacturModelNode::getNodeNumber ) ) //
        .toArray( FacturModelNode[]::new ) );

    // Reorder nodes for nested tags
    // Build parent-child relationships within the nodes list
    Set<FacturModelNode> nodeSet = new HashSet<>( orderedNodes );
    // Holds the numbered children of each numbered parent. A child whose parent is unnumbered
    // counts as a root.
    Map<FacturModelNode, List<FacturModelNode>> childrenMap = new HashMap<>();
    // Each node has one parent at most, so every in-degree here is 0 or 1.
    Map<FacturModelNode, Integer> inDegree = new HashMap<>();

    // Initialize in-degree count
    for( FacturModelNode node : orderedNodes ) {
      inDegree.put( node, 0 );
    }

    // Build children map and in-degree count
    for( FacturModelNode node : orderedNodes ) {
      FacturModelNode parent = node.getParent();
      if( parent != null && nodeSet.contains( parent ) ) {
        childrenMap.computeIfAbsent( parent, k -> new ArrayList<>() ).add( node );
        inDegree.put( node, inDegree.get( node ) + 1 );
      }
    }

    // Sort children by node number for stability
    for( List<FacturModelNode> children : childrenMap.values() ) {
      children.sort( Comparator.comparing( FacturModelNode::getNodeNumber ) );
    }

    // Initialize queue with all roots (in-degree 0), ordered by nodeNumber
    PriorityQueue<FacturModelNode> queue = new PriorityQueue<>( Comparator.comparing( FacturModelNode::getNodeNumber ) );
    // Roots are the numbered nodes whose parent is unnumbered or absent.
    for( Map.Entry<FacturModelNode, Integer> entry : inDegree.entrySet() ) {
      if( entry.getValue() == 0 ) {
        queue.add( entry.getKey() );
      }
    }

    // Perform topological sort
    List<FacturModelNode> sortedOrder = new ArrayList<>();
    // The priority queue always takes the smallest ready node number next, and a child becomes
    // ready only after its parent. Example: A(3) with child B(1), plus C(2), starts with queue {A,
    // C}. C is polled, then A, which frees B, so the order is C, A, B.
    while( !queue.isEmpty() ) {
      FacturModelNode current = queue.poll();
      sortedOrder.add( current );

      // Reduce in-degree for children and add zero-degree nodes to queue
      for( FacturModelNode child : childrenMap.getOrDefault( current, Collections.emptyList() ) ) {
        int newDegree = inDegree.get( child ) - 1;
        inDegree.put( child, newDegree );
        if( newDegree == 0 ) {
          queue.add( child );
        }
      }
    }

    // If sortedOrder doesn't contain all nodes, append the missing ones in the order of orderedNodes
    if( sortedOrder.size() != orderedNodes.size() ) {
      // This loop runs only when the sort left nodes out, and each contains check scans
      // sortedOrder linearly.
      for( FacturModelNode node : orderedNodes ) {
        if( !sortedOrder.contains( node ) ) {
          sortedOrder.add( node );
        }
      }
    }

    // Write elements to the xml document
    for( FacturModelNode node : sortedOrder ) {
      // Second pass: nodes already placed by writeNode, or by an earlier recursive call, are
      // skipped through their element key.
      writeOrderedNode( node, xmlDocument, rootNode, nodes, 0 );
    }

    FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
    Transformer xmlTransformer = LoaderUtils.newTransformerFactory().newTransformer();
    DOMSource xmlSource = new DOMSource( xmlDocument );
    StreamResult xmlResult = new StreamResult( fos );

    // "indent" is the standard output key. The Apache-specific property sets two spaces per level
    // where the transformer honours it.
    xmlTransformer.setOutputProperty( "indent", "yes" );
    xmlTransformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
    xmlTransformer.transform( xmlSource, xmlResult );
    return fos.toByteArray();
  }

  /**
   * Writes one model node under parent, either as an attribute of it or as one element per
   * occurrence with its subtree, checking and formatting values on the way. Nodes outside the
   * value set are still written when they are required or have a minimum above zero, so mandatory
   * elements appear empty and mandatory attributes raise MissingField.
   */
  private void writeNode( FacturModelNode node, Document xmlDocument, Element parent, HashSet<FacturModelNode> nodes, int occurrenceNumber ) {
    if( !nodes.contains( node ) && node.getMinOccurrence() <= 0 && !node.isRequired() ) {
      return;
    }

    // An attribute reads the value of the occurrence its element belongs to, and it has no
    // children.
    if( node.isAttribute() ) {
      Object value = occurrenceValues.get( occurrenceNumber ).get( node );
      if( value != null ) {
        parent.setAttribute( node.getName(), value.toString() );
      } else if( node.isRequired() || node.getMinOccurrence() > 0 ) {

        String nodeInfo;
        if( node.isAttribute() ) {
          nodeInfo = node.getParent().getName() + " with the attribute " + node.getName() + node.getDescription();
        } else {
          if( !node.getName().isEmpty() && !node.getDescription().isEmpty() ) {
            nodeInfo = node.getName() + " (" + node.getDescription() + ")";
          } else {
            nodeInfo = node.getName() + node.getDescription();
          }
        }

        // When business terms exist, they are joined with commas and put before the node text in
        // the error message.
        List<String> terms = node.getBusinessTerms();
        if( terms != null && terms.size() > 0 ) {
          nodeInfo = terms.stream().collect( Collectors.joining( "," ) ) + ": " + nodeInfo;
        }

        errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.MissingField, nodeInfo ) );
      }
      // Attributes end here; no element is created for them.
      return;
    }

    // For each occurrence, write the node
    //  If there's no repeatable ancestors, do this only once
    Integer maxOccurrences = occurrenceCounts.get( node );
    // A node that never got a value has no count and is written once.
    if( maxOccurrences == null ) {
      maxOccurrences = 1;
    }

    // A non-repeatable node writes just the occurrence it was called with. A repeatable one runs
    // from that occurrence up to its count: L with count 3, called at 0, writes L#0, L#1 and L#2,
    // and each child gets that index.
    if( node.getMaxOccurrence() == 1 ) {
      maxOccurrences = occurrenceNumber + 1;
    }

    for( int i = occurrenceNumber; i < maxOccurrences; i++ ) {

      Element currentOccurrence = xmlDocument.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );
      // Registered before the value check, so the second pass sees the element even when its
      // content fails.
      elementsByKey.put( getElementKey( node, i ), currentOccurrence );

      // Values come from occurrence i, so the same child node can carry a different value in each
      // repeated element.
      Object value = occurrenceValues.get( i ).get( node );

      if( value == null ) {
        // A required decimal without a value gets "0.00" so the element is not empty, and the gap
        // is still reported.
        if( node.isRequired() && node.getType() != null && "decimal".equalsIgnoreCase( node.getType().getName() ) ) {
          currentOccurrence.setTextContent( "0.00" );
          errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.RequiredDecimalField, node.getDescription(), "not set" ) );
        }
        // A boolean Indicator under a branch named true or false takes that branch name as its
        // text, even without a value.
        if( node.getType() != null && "boolean".equalsIgnoreCase( node.getType().getName() ) && "Indicator".equals( node.getName() ) ) {

          // If the name of the boolean field is "Indicator" and
          // the parent name of the parent is "true" or "false"
          // then the name is written as a value, e.g. <Indicator>true</Indicator>
          String val = node.getParent().getParent().getName();
          if( "true".equals( val ) || "false".equals( val ) ) {
            currentOccurrence.setTextContent( val );
          }
        }
      } else {
        // There is at most one error per element. On error the element keeps no text but is still
        // appended.
        ReportException exce = null;
        String valueString = value.toString();
        if( node.getType() == null ) {
          exce = ReportExceptionFactory.createReportException( FacturErrorCode.NotAllowedValue, node.getDescription(), value );
        } else if( "boolean".equalsIgnoreCase( node.getType().getName() ) ) {
          if( "Indicator".equals( node.getName() ) ) {
            String val = node.getParent().getParent().getName();
            if( "true".equals( val ) || "false".equals( val ) ) {
              valueString = val;
            }
          }
          // Case and surrounding blanks are ignored in this check, but the untrimmed text is what
          // gets written.
          if( !"true".equalsIgnoreCase( valueString.trim() ) && !"false".equalsIgnoreCase( valueString.trim() ) ) {
            exce = ReportExceptionFactory.createReportException( FacturErrorCode.InvalidValueType, node.getType(), valueString, describeNode( node ) );
          }
        } else if( "decimal".equalsIgnoreCase( node.getType().getName() ) ) {
          Number num;
          // Numbers skip parsing. Strings are parsed in the report locale and must be read to the
          // end, so under a German locale "12,5" yields 12.5 while "12,5 EUR" fails.
          if( value instanceof Number ) {
            num = (Number)value;
          } else {
            ParsePosition pos = new ParsePosition( 0 );
            num = numberFormat.parse( valueString, pos );
            if( pos.getErrorIndex() >= 0 || pos.getIndex() < valueString.length() ) {
              exce = ReportExceptionFactory.createReportException( FacturErrorCode.RequiredDecimalField, node.getDescription(), value );
            }
          }
          // A partial parse still yields a number, but exce is already set, so the formatted text
          // is not written.
          if( num != null ) {
            valueString = decimalFormat.format( num ); // always use English
          }
        } else if( "token".equalsIgnoreCase( node.getType().getName() ) || !"string".equalsIgnoreCase( node.getType().getName() ) ) {
          // validation of token elements and unknown elements that are not in the ValidValues collection
          if( node.getType().getValidValues() != null && !node.getType().getValidValues().contains( value ) ) {
            // Every type other than boolean, decimal and string is checked against its
            // valid-values list when it has one. The check compares the original value object, not
            // its string.
            exce = ReportExceptionFactory.createReportException( FacturErrorCode.InvalidValueToken, describeNode( node ), value, Arrays.toString( node.getType().getValidValues().toArray( new String[0] ) ) );
          }
        }

        if( exce == null ) {
          currentOccurrence.setTextContent( valueString );
        } else {
          errors.add( exce );
        }
      }

      // Appended before the children, so nested writes attach to an element that is already in the
      // tree.
      parent.appendChild( currentOccurrence );
      boolean addInNextParent = false;

      for( FacturModelNode child : node.getChildren() ) {
        String childName = child.getName();
        // Children named true or false are branches whose grandchildren go straight into this
        // node's element. The first branch with values reuses the current element, and each later
        // one gets a fresh sibling with the same name. Because currentOccurrence is reassigned,
        // children after that branch go into the newest sibling.
        if( "true".equals( childName ) || "false".equals( childName ) ) {
          // if the name of the child node is "true" or "false" then it is a split boolean node;
          // the childs of this are in the parent
          if( !nodes.contains( child ) ) {
            continue; // a branch without values writes no element
          }
          if( addInNextParent ) {
            currentOccurrence = xmlDocument.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );
            parent.appendChild( currentOccurrence );
          }
          addInNextParent = true;
          for( FacturModelNode grandChild : child.getChildren() ) {
            writeNode( grandChild, xmlDocument, currentOccurrence, nodes, i );
          }
        } else {
          writeNode( child, xmlDocument, currentOccurrence, nodes, i );
        }
      }
    }
  }

  /**
   * Places one numbered node, and then its children, when its node-number key is not yet
   * registered. The parent is the element registered under the parent's own node number, or else
   * the element passed in. The new element goes right after the node's occurrence-0 element when
   * both share that parent, and otherwise at the end. Values come from occurrence 0 only and get
   * the same checks as in writeNode.
   */
  private void writeOrderedNode( FacturModelNode node, Document xmlDocument, Element parent, HashSet<FacturModelNode> nodes, int occurrenceNumber ) {
    if( !nodes.contains( node ) && node.getMinOccurrence() <= 0 && !node.isRequired() ) {
      return;
    }

    FacturModelNode nodeParent = node.getParent();
    Element parentElement = parent;

    if( nodeParent != null ) {
      int parentNodeNumber = nodeParent.getNodeNumber();
      // These keys put node numbers in the occurrence slot, matching what this method stores at
      // its end.
      String parentElementKey = getElementKey( nodeParent, parentNodeNumber );
      if( elementsByKey.containsKey( parentElementKey ) ) {
        parentElement = elementsByKey.get( parentElementKey );
      }
    }

    int nodeNumber = node.getNodeNumber();
    String elementKey = getElementKey( node, nodeNumber );

    // Only write the ordered node if it hasn't been written yet
    if( elementsByKey.containsKey( elementKey ) ) {
      // Stops the sorted loop from writing a node twice after an earlier call placed it as a
      // child. It also skips any key writeNode already registered.
      return;
    }

    Element currentOccurrence = xmlDocument.createElement( node.getNamespace().getQualifiedName() + ":" + node.getName() );

    // Insert it right after the first occurrence of the same node if both share the same parent element
    String firstElementKey = getElementKey( node, 0 );
    Element firstElement = elementsByKey.get( firstElementKey );
    if( firstElement != null && firstElement.getParentNode() == parentElement ) {
      // When getNextSibling is null, insertBefore appends at the end.
      parentElement.insertBefore( currentOccurrence, firstElement.getNextSibling() );
    } else {
      parentElement.appendChild( currentOccurrence );
    }

    Object value = occurrenceValues.get( 0 ).get( node );

    if( value != null ) {
      ReportException exce = null;
      String valueString = value.toString();
      if( node.getType() == null ) {
        exce = ReportExceptionFactory.createReportException( FacturErrorCode.NotAllowedValue, node.getDescription(), value );
      } else if( "boolean".equalsIgnoreCase( node.getType().getName() ) ) {
        if( "Indicator".equals( node.getName() ) ) {
          String val = node.getParent().getParent().getName();
          if( "true".equals( val ) || "false".equals( val ) ) {
            valueString = val;
          }
        }
        if( !"true".equalsIgnoreCase( valueString.trim() ) && !"false".equalsIgnoreCase( valueString.trim() ) ) {
          exce = ReportExceptionFactory.createReportException( FacturErrorCode.InvalidValueType, node.getType(), valueString, describeNode( node ) );
        }
      } else if( "decimal".equalsIgnoreCase( node.getType().getName() ) ) {
        Number num;
        if( value instanceof Number ) {
          num = (Number)value;
        } else {
          ParsePosition pos = new ParsePosition( 0 );
          num = numberFormat.parse( valueString, pos );
          if( pos.getErrorIndex() >= 0 || pos.getIndex() < valueString.length() ) {
            exce = ReportExceptionFactory.createReportException( FacturErrorCode.RequiredDecimalField, node.getDescription(), value );
          }
        }
        if( num != null ) {
          valueString = decimalFormat.format( num ); // always use English
        }
      } else if( "token".equalsIgnoreCase( node.getType().getName() ) || !"string".equalsIgnoreCase( node.getType().getName() ) ) {
        // validation of token elements and unknown elements that are not in the ValidValues collection
        if( node.getType().getValidValues() != null && !node.getType().getValidValues().contains( value ) ) {
          exce = ReportExceptionFactory.createReportException( FacturErrorCode.InvalidValueToken, describeNode( node ), value, Arrays.toString( node.getType().getValidValues().toArray( new String[0] ) ) );
        }
      }

      if( exce == null ) {
        currentOccurrence.setTextContent( valueString );
      } else {
        errors.add( exce );
      }
    } else {
      if( node.isRequired() && node.getType() != null && "decimal".equalsIgnoreCase( node.getType().getName() ) ) {
        currentOccurrence.setTextContent( "0.00" );
        errors.add( ReportExceptionFactory.createReportException( FacturErrorCode.RequiredDecimalField, node.getDescription(), "not set" ) );
      }
      if( node.getType() != null && "boolean".equalsIgnoreCase( node.getType().getName() ) && "Indicator".equals( node.getName() ) ) {
        String val = node.getParent().getParent().getName();
        if( "true".equals( val ) || "false".equals( val ) ) {
          currentOccurrence.setTextContent( val );
        }
      }
    }

    // Store this element in the Map for possible future use
    elementsByKey.put( elementKey, currentOccurrence );

    // After removal, an optional node is turned away by the opening check of any later call,
    // before its key is looked up.
    nodes.remove( node );

    for( FacturModelNode child : node.getChildren() ) {
      // Each child's own parent lookup finds the element stored just above, and currentOccurrence
      // serves as its fallback parent.
      writeOrderedNode( child, xmlDocument, currentOccurrence, nodes, nodeNumber );
    }
  }

  /**
   * Puts the business terms, joined by commas, before the name, or returns just the name when
   * there are none.
   */
  private String describeNode( FacturModelNode node ) {
    List<String> terms = node.getBusinessTerms();
    if( terms != null && terms.size() > 0 ) {
      return terms.stream().collect( Collectors.joining( "," ) ) + ": " + node.getName();
    }
    return node.getName();
  }

  /**
   * Only keys of occurrence 0 are read. Together with all their ancestors up to the root, they
   * form the set that marks optional nodes for writing.
   */
  private HashSet<FacturModelNode> collectAncestors() {
    HashSet<FacturModelNode> mandatoryNodes = new HashSet<>();
    for( FacturModelNode node : occurrenceValues.get( 0 ).keySet() ) {
      mandatoryNodes.add( node );
      while( node.getParent() != null ) {
        node = node.getParent();
        mandatoryNodes.add( node );
      }
    }
    return mandatoryNodes;
  }
}
