/*
 * Exposes entries of the config property source as public string fields on a Spring component,
 * each injected by a SpEL lookup whose key matches the field name.
 */
package com.sky.core.common.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 환경 설정 (config 프로퍼티)
 */
@Component
public class Configure {

	@Value("#{config['JASPER_DIR']}")
	public String JASPER_DIR;

	@Value("#{config['JASPER_IMAGESERVLET_URL']}")
	public String JASPER_IMAGESERVLET_URL;

	@Value("#{config['JASPER_FILE_DATE_FORMAT']}")
	public String JASPER_FILE_DATE_FORMAT;

	@Value("#{config['JASPER_FILE_EXPRESSION']}")
	public String JASPER_FILE_EXPRESSION;

	/**
	 * The values are set only when Spring injects them, so code outside Spring sees null.
	 */
	@Value("#{config['UPLOAD_TEMP_DIR']}")
	public String UPLOAD_TEMP_DIR;
}
