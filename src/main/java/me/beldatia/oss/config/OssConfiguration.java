/*
 * Enables binding of OssProperties and exposes one OssTemplate bean built from those properties,
 * which the integration tests autowire.
 */
package me.beldatia.oss.config;

import me.beldatia.oss.core.OssTemplate;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OssProperties.class)
public class OssConfiguration {

    @Bean
    public OssTemplate ossTemplate(OssProperties ossProperties) {
        return new OssTemplate(ossProperties);
    }
}
