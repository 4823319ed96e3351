/*
 * Exposes the Apache Commons IO stream helpers unchanged through inheritance and registers the
 * class as a Spring component bean.
 */
package com.sky.utils.file;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * IOUtils<br/>
 */
@Component
public class IOUtils extends org.apache.commons.io.IOUtils {

	private final static Logger LOGGER = LoggerFactory.getLogger(IOUtils.class);
}
