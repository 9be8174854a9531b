package obvatia.cleanroom.util;

import java.io.IOException;
import java.util.Iterator;

import jakarta.faces.context.ExceptionHandlerWrapper;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ExceptionQueuedEvent;

import obvatia.util.ExceptionHandler;

/**
 * Logs each exception the request queued, marks it handled and sends the user to the web client's
 * start page instead of an error trace; then hands on to the wrapped handler.
 */
public class ExceptionHandlerWrapperWebCleanroomPackingInstructions extends ExceptionHandlerWrapper {

    public ExceptionHandlerWrapperWebCleanroomPackingInstructions(jakarta.faces.context.ExceptionHandler wrapped) {
        super(wrapped);
    }

    @Override
    public void handle() {
        FacesContext context = null;
        Iterator<ExceptionQueuedEvent> events = getUnhandledExceptionQueuedEvents().iterator();
        while (events.hasNext()) {
            ExceptionQueuedEvent event = events.next();
            Throwable t = event.getContext().getException();
            ExceptionHandler.handleWithLogOnly(t, "Cleanroom packing instructions: " + t);
            context = event.getContext().getContext();
            events.remove();
        }
        if (context != null && !context.getResponseComplete()) {
            ExternalContext external = context.getExternalContext();
            try {
                external.redirect(external.getRequestContextPath() + "/");
            } catch (IOException e) {
                ExceptionHandler.handleWithLogOnly(e, "Cleanroom packing instructions: redirect to the start page failed");
            }
            context.responseComplete();
        }
        getWrapped().handle();
    }
}
