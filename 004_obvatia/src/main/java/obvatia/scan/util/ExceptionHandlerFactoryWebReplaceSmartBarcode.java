/*
 * Wraps each JSF exception handler from the parent factory in
 * ExceptionHandlerWrapperWebReplaceSmartBarcode, decorating the parent factory rather than
 * replacing it.
 */
package obvatia.scan.util;

import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.context.ExceptionHandlerFactory;

public class ExceptionHandlerFactoryWebReplaceSmartBarcode extends
		ExceptionHandlerFactory {

	private ExceptionHandlerFactory parent;
 
    public ExceptionHandlerFactoryWebReplaceSmartBarcode(ExceptionHandlerFactory parent) {
        this.parent = parent;
    }
 
    @Override
    public ExceptionHandler getExceptionHandler() {
        // A new wrapper is built on every call, around whatever handler the parent returns at that
        // moment.
        return new ExceptionHandlerWrapperWebReplaceSmartBarcode(parent.getExceptionHandler());
    }

}
