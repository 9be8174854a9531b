package obvatia.cleanroom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.faces.context.ExceptionHandlerImpl;

import jakarta.faces.application.ViewExpiredException;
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
            };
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

    @Test
    void expiredViewIsLoggedAndSentToTheStartPage(@TempDir Path logs) throws Exception {
        obvatia.util.ExceptionHandler.setLogFileName(logs + "/", "WebClientErrorLog");
        ExceptionHandlerFactory parent = new ExceptionHandlerFactory(null) {
            @Override
            public ExceptionHandler getExceptionHandler() {
                return new ExceptionHandlerImpl();
            }
        };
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
}
