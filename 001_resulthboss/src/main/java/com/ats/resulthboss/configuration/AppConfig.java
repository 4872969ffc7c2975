/*
 * Spring configuration root: scans every component under the application's base package and
 * imports the messaging configuration.
 */
package com.ats.resulthboss.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan(basePackages = "com.ats.resulthboss")
@Import({MessagingConfiguration.class})
public class AppConfig {

}
