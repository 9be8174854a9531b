package obvatia.util;

import java.io.IOException;
import java.util.Iterator;

import jakarta.faces.context.ExceptionHandlerWrapper;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ExceptionQueuedEvent;

/**
 * Logs each exception the request queued, marks it handled and sends the user to the web client's
 * start page instead of an error trace; then hands on to the wrapped handler.
 */
public abstract class ExceptionHandlerWrapperWeb extends ExceptionHandlerWrapper {

    private final String webClient;

    protected ExceptionHandlerWrapperWeb(jakarta.faces.context.ExceptionHandler wrapped, String webClient) {
        super(wrapped);
        this.webClient = webClient;
    }

    @Override
    public void handle() {
        FacesContext context = null;
        Iterator<ExceptionQueuedEvent> events = getUnhandledExceptionQueuedEvents().iterator();
        while (events.hasNext()) {
            ExceptionQueuedEvent event = events.next();
            Throwable t = event.getContext().getException();
            ExceptionHandler.handleWithLogOnly(t, webClient + ": " + t);
            context = event.getContext().getContext();
            events.remove();
        }
        if (context != null && !context.getResponseComplete()) {
            ExternalContext external = context.getExternalContext();
            try {
                external.redirect(external.getRequestContextPath() + "/");
            } catch (IOException e) {
                ExceptionHandler.handleWithLogOnly(e, webClient + ": redirect to the start page failed");
            }
            context.responseComplete();
        }
        getWrapped().handle();
    }
}
