/*
 * Serves a diagnostic page at /testing/checker.do that prints each key and value of the
 * WEB-INF/version properties resource between two separator lines, then writes one test message at
 * each log level. Spring supplies the ResourceLoader through setResourceLoader, and the handler
 * reads that field on every request to find the resource.
 */
package net.prisavex.http.dispatch.testing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.prisavex.core.common.annotation.ReleaseParam;
import net.prisavex.core.common.annotation.ReleaseToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class Checker implements ResourceLoaderAware {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set by Spring through ResourceLoaderAware; the handler reads it on every request, so it must
     * be injected before any request arrives.
     */
    protected ResourceLoader resourceloader;
    @Override
    public void setResourceLoader(ResourceLoader resourceloader) {
        this.resourceloader = resourceloader;
    }
    @RequestMapping("/testing/checker.do")
    public void getLegacy(
        @ReleaseToken @ReleaseParam HttpServletRequest request, HttpServletResponse response ) throws Exception {
        try {
            String context = "text/html";
            String linechr = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();

            builder.append(linechr);
            builder.append( new StringBuilder().append("===================================================================").append(linechr).toString());

            Properties prop = new Properties();
            // Try-with-resources closes the stream even when load fails. Keys come from a
            // Properties key set, so the printed order need not match the order in the file.
            try (InputStream version = this.resourceloader.getResource("WEB-INF/version").getInputStream()) {
                prop.load(version);
                for( String key : prop.stringPropertyNames() ) {
                    builder.append( new StringBuilder(key).append(" : ").append(prop.getProperty(key)).append(linechr).toString() );
                }
            } catch( IOException ex ) {
                // A missing or unreadable resource still produces a page: the opening separator,
                // this notice, and the closing separator.
                builder.append( new StringBuilder().append("file not found : ").append("version").append(linechr).toString());
            } finally {
                // Runs on both paths, so the output always ends with a separator line.
                builder.append( new StringBuilder().append("===================================================================").append(linechr).toString());
            }
            String content = builder.toString();

            response.setContentType(context);
            response.setCharacterEncoding("utf-8");
            response.setHeader("Cache-Control", "no-cache");
            // The length is counted in UTF-8 bytes, the encoding set above, so non-ASCII property
            // values are counted correctly.
            response.setContentLength(content.getBytes("utf-8").length);
            response.getWriter().print(content);

            // Writing the same message at five levels shows which levels the logging configuration
            // lets through.
            this.logger.debug("testing/checker.do : Console Write Test Message");
            this.logger.info("testing/checker.do : Console Write Test Message");
            this.logger.warn("testing/checker.do : Console Write Test Message");
            this.logger.error("testing/checker.do : Console Write Test Message");
            this.logger.trace("testing/checker.do : Console Write Test Message");
        } catch( Exception ex ) {
            // Rethrows the exception unchanged, so errors reach the framework's normal error
            // handling.
            throw ex;
        }
    }
}
