package obvatia.cleanroom.util;

import obvatia.util.ExceptionHandlerWrapperWeb;

/**
 * The cleanroom packing instructions web client's exception handler: see {@link ExceptionHandlerWrapperWeb}.
 */
public class ExceptionHandlerWrapperWebCleanroomPackingInstructions extends ExceptionHandlerWrapperWeb {

    public ExceptionHandlerWrapperWebCleanroomPackingInstructions(jakarta.faces.context.ExceptionHandler wrapped) {
        // The base class gets this web client's fixed label; the wrapped handler is passed on as
        // given.
        super(wrapped, "Cleanroom packing instructions");
    }
}
