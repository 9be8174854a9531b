package obvatia.scan.util;

import obvatia.util.ExceptionHandlerWrapperWeb;

/**
 * The replace smart barcode web client's exception handler: see {@link ExceptionHandlerWrapperWeb}.
 */
public class ExceptionHandlerWrapperWebReplaceSmartBarcode extends ExceptionHandlerWrapperWeb {

    public ExceptionHandlerWrapperWebReplaceSmartBarcode(jakarta.faces.context.ExceptionHandler wrapped) {
        // The base class gets this web client's fixed label; the wrapped handler is passed on as
        // given.
        super(wrapped, "Replace smart barcode");
    }
}
