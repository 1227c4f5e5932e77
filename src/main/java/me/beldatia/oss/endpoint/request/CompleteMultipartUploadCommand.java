/*
 * Request body naming the multipart upload to finish; any blank field gets a 400 response.
 */
package me.beldatia.oss.endpoint.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CompleteMultipartUploadCommand {

    @NotBlank
    private String bucket;

    @NotBlank
    private String path;

    @NotBlank
    private String uploadId;
}
