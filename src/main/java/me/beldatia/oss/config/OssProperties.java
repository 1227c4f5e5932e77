/*
 * Settings bound from keys under the oss prefix and passed whole to OssTemplate by
 * OssConfiguration.
 */
package me.beldatia.oss.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "oss")
public class OssProperties {

    private String endpoint;

    private String region;

    private String accessKey;

    private String secretKey;

    private Boolean pathStyleAccess;
}
