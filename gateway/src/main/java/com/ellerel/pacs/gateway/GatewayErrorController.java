/*
 * Serves the "/error" path, to which failed requests are forwarded, and turns Spring Boot's
 * recorded error attributes into a body with a title and a detail. The detail is always the
 * recorded message. The title is "User Error" when the recorded exception class is
 * PacsGatewayException or a subclass of it. Otherwise the title is the "error" attribute, which is
 * the HTTP reason phrase.
 */
package com.ellerel.pacs.gateway;

import com.ellerel.pacs.gateway.sdk.PacsGatewayException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ErrorAttributes;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
public class GatewayErrorController implements ErrorController {

    private final ErrorAttributes errorAttributes;

    @Autowired
    public GatewayErrorController(ErrorAttributes errorAttributes) {
        this.errorAttributes = errorAttributes;
    }

    @Override
    public String getErrorPath() {
        return "/error";
    }

    @RequestMapping("/error")
    private Error error(HttpServletRequest request, HttpServletResponse response) throws ClassNotFoundException {
        // ErrorAttributes in this Spring Boot API reads from RequestAttributes, so the raw servlet
        // request and response are wrapped first.
        RequestAttributes requestAttributes = new ServletRequestAttributes(request, response);
        Map<String, Object> attributes = getErrorAttributes(requestAttributes);
        return new Error(isUserError(attributes.get("exception"))
                ? "User Error" : (String) attributes.get("error"), (String) attributes.get("message"));
    }

    /**
     * The "exception" attribute holds the exception's class name as a String, and it is null when
     * no exception was recorded. Class.forName loads that name, and a ClassNotFoundException
     * propagates out of the handler.
     */
    private static boolean isUserError(Object exception) throws ClassNotFoundException {
        return exception != null
                && PacsGatewayException.class.isAssignableFrom(Class.forName((String) exception));
    }

    private Map<String, Object> getErrorAttributes(RequestAttributes requestAttributes) {
        // Passing false leaves the stack trace out of the attributes.
        return errorAttributes.getErrorAttributes(requestAttributes, false);
    }

    /**
     * Immutable response body; its two getters expose it as the properties "title" and "detail".
     */
    public static final class Error {

        private final String title;
        private final String detail;

        private Error(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }
}
