/*
 * Exposes OssTemplate over HTTP under "oss", with each handler delegating directly. Unannotated
 * simple parameters such as bucket and prefix bind from request parameters and may be absent. A
 * multipart upload runs in order: GET initiate for uploadId and filename, GET pre-sign-url once
 * per part with that filename as path, PUT each part to its URL, then POST complete with bucket,
 * path and uploadId.
 */
package me.beldatia.oss.endpoint;

import java.io.IOException;
import java.util.Map;

import lombok.AllArgsConstructor;

import me.beldatia.oss.core.OssFile;
import me.beldatia.oss.core.OssTemplate;
import me.beldatia.oss.endpoint.request.CompleteMultipartUploadCommand;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("oss")
@AllArgsConstructor
public class OssEndpoint {

    private final OssTemplate ossTemplate;

    /**
     * Returns the stored object's metadata, including the generated key.
     */
    @PostMapping("/upload")
    public OssFile upload(String bucket, String prefix, @RequestParam MultipartFile file) throws IOException {
        return ossTemplate.upload(bucket, prefix, file);
    }

    /**
     * Uploads as above but returns the unsigned object URL instead of the metadata.
     */
    @PostMapping("/upload-for-url")
    public String uploadForUrl(String bucket, String prefix,  @RequestParam MultipartFile file) throws IOException {
        OssFile ossFile = ossTemplate.upload(bucket, prefix, file);
        return ossTemplate.getUrl(ossFile.getBucket(), ossFile.getKey());
    }

    @GetMapping("/multipart-upload/initiate")
    public Map<String, String> initiateMultipartUploadId(String bucket, String prefix, String extension) {
        return ossTemplate.initiateMultipartUploadId(bucket, prefix, extension);
    }

    @GetMapping("/multipart-upload/pre-sign-url")
    public Object preSignUrl(String bucket, String path, String partNumber, String uploadId){
        // Declared as Object, but the value is always the signed URL string.
        return ossTemplate.chunkPreSignUrl(bucket, path, partNumber, uploadId);
    }

    @PostMapping("/multipart-upload/complete")
    public OssFile completeMultipartUpload(@Validated @RequestBody CompleteMultipartUploadCommand command) {
        return ossTemplate.completeMultipartUpload(command.getBucket(), command.getPath(), command.getUploadId());
    }
}
