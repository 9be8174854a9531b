package obvatia.util;

import java.io.IOException;
import java.util.Iterator;

import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExceptionHandlerWrapper;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ExceptionQueuedEvent;
import jakarta.faces.event.ExceptionQueuedEventContext;
import jakarta.faces.event.PhaseId;

/**
 * Logs each exception the request queued, marks it handled and sends the user to the web client's
 * start page instead of an error trace; then hands on to the wrapped handler. A failure to render the
 * start page itself is handed on unhandled, for the container's error response.
 */
public abstract class ExceptionHandlerWrapperWeb extends ExceptionHandlerWrapper {

    /** The view of the start page, the welcome file in web.xml. */
    private static final String START_PAGE_VIEW = "/index.xhtml";

    private final String webClient;

    protected ExceptionHandlerWrapperWeb(jakarta.faces.context.ExceptionHandler wrapped, String webClient) {
        super(wrapped);
        this.webClient = webClient;
    }

    @Override
    public void handle() {
        FacesContext context = null;
        boolean startPage = false;
        Iterator<ExceptionQueuedEvent> events = getUnhandledExceptionQueuedEvents().iterator();
        while (events.hasNext()) {
            ExceptionQueuedEventContext event = events.next().getContext();
            Throwable t = event.getException();
            context = event.getContext();
            UIViewRoot view = context.getViewRoot();
            // a failure to render the start page stays unhandled: sending the user there again would loop
            startPage = event.getPhaseId() == PhaseId.RENDER_RESPONSE && view != null
                && START_PAGE_VIEW.equals(view.getViewId());
            // logged by the first wrapper only, as a failure of the start page passes through all of them
            if (event.getAttributes().putIfAbsent(ExceptionHandlerWrapperWeb.class, webClient) == null) {
                ExceptionHandler.handleWithLogOnly(t, webClient + ": " + t);
            }
            if (!startPage) {
                events.remove();
            }
        }
        if (context != null && !startPage && !context.getResponseComplete()) {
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
