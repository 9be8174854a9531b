package obvatia.cleanroom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.faces.context.ExceptionHandlerImpl;

import jakarta.faces.FacesException;
import jakarta.faces.application.ProjectStage;
import jakarta.faces.application.ViewExpiredException;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.context.ExceptionHandlerFactory;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.ExternalContextWrapper;
import jakarta.faces.context.FacesContextWrapper;
import jakarta.faces.event.ExceptionQueuedEvent;
import jakarta.faces.event.ExceptionQueuedEventContext;
import jakarta.faces.event.PhaseId;
import obvatia.scan.util.ExceptionHandlerFactoryWebReplaceSmartBarcode;

class ExceptionHandlerWrapperTest {

    /** A request context that records the redirect and the end of the response. */
    static class Request extends FacesContextWrapper {
        String redirect;
        boolean complete;

        Request() {
            super(null);
        }

        @Override
        public ExternalContext getExternalContext() {
            return new ExternalContextWrapper(null) {
                @Override
                public String getRequestContextPath() {
                    return "/app";
                }

                @Override
                public void redirect(String url) {
                    redirect = url;
                }

                @Override
                public void setResponseStatus(int status) {
                }
            };
        }

        @Override
        public UIViewRoot getViewRoot() {
            UIViewRoot view = new UIViewRoot();
            view.setViewId("/index.xhtml");
            return view;
        }

        @Override
        public boolean isProjectStage(ProjectStage stage) {
            return false;
        }

        @Override
        public void responseComplete() {
            complete = true;
        }

        @Override
        public boolean getResponseComplete() {
            return complete;
        }
    }

    static final ExceptionHandlerFactory parent = new ExceptionHandlerFactory(null) {
        @Override
        public ExceptionHandler getExceptionHandler() {
            return new ExceptionHandlerImpl();
        }
    };

    @Test
    void expiredViewIsLoggedAndSentToTheStartPage(@TempDir Path logs) throws Exception {
        obvatia.util.ExceptionHandler.setLogFileName(logs + "/", "WebClientErrorLog");
        for (ExceptionHandlerFactory factory : List.of(new ExceptionHandlerFactoryWebReplaceSmartBarcode(parent),
            new ExceptionHandlerFactoryWebCleanroomPackingInstructions(parent))) {
            ExceptionHandler handler = factory.getExceptionHandler();
            Request request = new Request();
            ViewExpiredException expired = new ViewExpiredException("View /index.xhtml could not be restored.", "/index.xhtml");
            handler.processEvent(new ExceptionQueuedEvent(request,
                new ExceptionQueuedEventContext(request, expired, null, PhaseId.RESTORE_VIEW)));

            handler.handle();

            assertFalse(handler.getUnhandledExceptionQueuedEvents().iterator().hasNext());
            assertEquals("/app/", request.redirect);
            assertTrue(request.complete);
        }
        String log = Files.readString(logs.resolve("WebClientErrorLog.log"));
        assertTrue(log.contains("Replace smart barcode: jakarta.faces.application.ViewExpiredException"), log);
        assertTrue(log.contains("Cleanroom packing instructions: jakarta.faces.application.ViewExpiredException"), log);
    }

    @Test
    void failureToRenderTheStartPageGoesToTheContainerLoggedOnce(@TempDir Path logs) throws Exception {
        obvatia.util.ExceptionHandler.setLogFileName(logs + "/", "WebClientErrorLog");
        // both web clients' handlers, chained as faces-config.xml registers them
        ExceptionHandler handler = new ExceptionHandlerFactoryWebCleanroomPackingInstructions(
            new ExceptionHandlerFactoryWebReplaceSmartBarcode(parent)).getExceptionHandler();
        Request request = new Request();
        handler.processEvent(new ExceptionQueuedEvent(request,
            new ExceptionQueuedEventContext(request, new NumberFormatException("bad rows"), null, PhaseId.RENDER_RESPONSE)));

        FacesException thrown = assertThrows(FacesException.class, handler::handle);

        assertEquals("bad rows", thrown.getCause().getMessage());
        assertNull(request.redirect);
        assertFalse(request.complete);
        String log = Files.readString(logs.resolve("WebClientErrorLog.log"));
        assertTrue(log.contains("Cleanroom packing instructions: java.lang.NumberFormatException: bad rows"), log);
        assertFalse(log.contains("Replace smart barcode"), log);
    }
}
