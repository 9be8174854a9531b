package obvatia.cleanroom.util;

import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.context.ExceptionHandlerFactory;

/**
 * Wraps the parent {@link ExceptionHandlerFactory} in order to create a custom
 * {@link ExceptionHandlerWrapperWebCleanroomPackingInstructions} around the parent's handler.
 *
 */
public class ExceptionHandlerFactoryWebCleanroomPackingInstructions extends ExceptionHandlerFactory {

    private ExceptionHandlerFactory parent;

    public ExceptionHandlerFactoryWebCleanroomPackingInstructions(ExceptionHandlerFactory parent) {
        this.parent = parent;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        // A new wrapper is created on every call, each around whatever handler the parent returns
        // at that moment; no handler is cached here.
        return new ExceptionHandlerWrapperWebCleanroomPackingInstructions(parent.getExceptionHandler());
    }
}
