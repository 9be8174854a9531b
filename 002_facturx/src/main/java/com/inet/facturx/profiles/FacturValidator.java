/*
 * Validates a Factur-X XML in two passes: against the level's XSD, then against its Schematron
 * stylesheet, whose SVRL output is searched for failed assertions. Both are compiled once per
 * instance on the first call. Every problem, including an unexpected exception, is returned as a
 * ValidationError instead of being thrown.
 */
package com.inet.facturx.profiles;

import com.inet.report.renderer.factur.model.Validator;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.s9api.streams.Steps;

/**
 * Checks an XML against the profile's schema, then against its compiled Schematron rules (XSLT 2.0,
 * run with Saxon).
 */
class FacturValidator implements Validator
{
    private static final String SVRL = "http://purl.oclc.org/dsdl/svrl";
    /**
     * One Saxon processor shared by all validators, created without licensed features.
     */
    private static final Processor PROCESSOR = new Processor( false );

    private final FacturLevel level;
    private Schema schema;
    private XsltExecutable schematron;

    FacturValidator( FacturLevel level )
    {
        this.level = level;
    }

    private synchronized void compile() throws Exception
    {
        // The null check on schema guards both compilations under the lock; if newSchema fails,
        // schema stays null and the next call compiles again.
        if( schema == null ) {
            SchemaFactory factory = SchemaFactory.newDefaultInstance();
            factory.setErrorHandler( new Errors( null ) ); // the schemas import some files that are not shipped
            schema = factory.newSchema( resource( level.schema() ) );
            // loaded by its URL, so that the code list beside it resolves
            schematron = PROCESSOR.newXsltCompiler().compile( new StreamSource( resource( level.schematron() ).toString() ) );
        }
    }

    static URL resource( String name )
    {
        // Resolved through the class loader, so names are taken from the classpath root; a missing
        // resource gives null.
        return FacturValidator.class.getClassLoader().getResource( name );
    }

    @Override
    public List<ValidationError> validateXML( byte[] xml )
    {
        List<ValidationError> errors = new ArrayList<>();
        try {
            compile();
            javax.xml.validation.Validator xsd = schema.newValidator();
            xsd.setErrorHandler( new Errors( errors ) );
            // Each pass gets a fresh stream, since each one consumes its input; schema errors are
            // collected and do not stop the Schematron pass.
            xsd.validate( new StreamSource( new ByteArrayInputStream( xml ) ) );
            XsltTransformer transformer = schematron.load();
            transformer.setSource( new StreamSource( new ByteArrayInputStream( xml ) ) );
            XdmDestination svrl = new XdmDestination();
            transformer.setDestination( svrl );
            transformer.transform();
            // Each failed-assert gives its id and location attributes, either of which is null if
            // absent, and its trimmed text.
            for( XdmNode failed : svrl.getXdmNode().select( Steps.descendant( SVRL, "failed-assert" ) ).asList() ) {
                String text = failed.select( Steps.child( SVRL, "text" ) ).asString().trim();
                errors.add( new ValidationError( failed.getAttributeValue( new QName( "id" ) ), text,
                                                 failed.getAttributeValue( new QName( "location" ) ) ) );
            }
        } catch( SAXParseException e ) {
            // already collected
        } catch( Exception e ) {
            // String.valueOf turns a null exception message into the text "null".
            errors.add( new ValidationError( "XML", String.valueOf( e.getMessage() ), null ) );
        }
        return errors;
    }

    /**
     * Collects schema errors; warnings are left out.
     */
    private record Errors( List<ValidationError> errors ) implements ErrorHandler
    {
        @Override
        public void warning( SAXParseException e )
        {
        }

        @Override
        public void error( SAXParseException e ) throws SAXException
        {
            // During schema compilation there is no list, so an error aborts newSchema; during
            // validation it is recorded with its line.
            if( errors == null ) {
                throw e;
            }
            errors.add( new ValidationError( "XSD", e.getMessage(), "line " + e.getLineNumber() ) );
        }

        @Override
        public void fatalError( SAXParseException e ) throws SAXException
        {
            // A fatal error is recorded first and then thrown to stop parsing; validateXML catches
            // it and skips the Schematron pass.
            error( e );
            throw e;
        }
    }
}
