/*
 * Wraps one S3-compatible client, built in the constructor from OssProperties and shared by every
 * method, to store objects and hand out URLs for them. Direct uploads go through putObject. Large
 * files follow a three-call sequence: initiateMultipartUploadId creates the key and upload ID,
 * chunkPreSignUrl signs one PUT per part so the client sends parts straight to the store, and
 * completeMultipartUpload lists the stored parts and assembles them. Keys for generated uploads
 * come from generateKey, so callers learn the final key from the result rather than choosing it.
 */
package me.beldatia.oss.core;

import cn.hutool.core.util.IdUtil;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.beldatia.commons.utils.FileUtils;
import me.beldatia.oss.config.OssProperties;

import org.springframework.web.multipart.MultipartFile;

public class OssTemplate {

    private final AmazonS3 amazonS3;

    /**
     * 1. 后台获取UploadId, 及文件路径
     * @param bucket
     * @param prefix
     * @param extension
     * @return
     */
    public Map<String, String> initiateMultipartUploadId(String bucket, String prefix, String extension) {
        // The returned "filename" is the full object key including the prefix; the client must
        // pass it back as path to the next two steps, together with uploadId.
        String key = generateKey(prefix, extension);
        InitiateMultipartUploadResult multipartUploadResult = amazonS3.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, key));
        Map<String, String> data = new HashMap<>();
        data.put("uploadId", multipartUploadResult.getUploadId());
        data.put("filename", key);
        return data;
    }

    /**
     * 2. 获取每个分块的预签名上传地址
     * @param bucket
     * @param path
     * @param partNumber
     * @param uploadId
     * @return
     */
    public String chunkPreSignUrl(String bucket, String path, String partNumber, String uploadId) {
        // The URL stays valid for 15 minutes (1000 * 60 * 15 = 900000 ms from now); a part not
        // sent within that window needs a fresh URL.
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucket, path, HttpMethod.PUT)
            .withExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 15));
        // Adding uploadId and partNumber as signed query parameters turns a plain object PUT into
        // an upload-part request for that part number.
        request.addRequestParameter("uploadId", uploadId);
        request.addRequestParameter("partNumber", partNumber);
        return amazonS3.generatePresignedUrl(request).toString();
    }

    /**
     * 3. 拼装分块上传
     * @param bucketName
     * @param path
     * @param uploadId
     */
    public OssFile completeMultipartUpload(String bucketName, String path, String uploadId) {
        // Part ETags are read back from the store rather than taken from the client, so only parts
        // that actually arrived are assembled.
        ListPartsRequest listPartsRequest = new ListPartsRequest(bucketName, path, uploadId);
        List<PartETag> partETags = new ArrayList<>();
        PartListing partListing;
        do {
            partListing = amazonS3.listParts(listPartsRequest);
            partETags.addAll(partListing.getParts().stream()
                .map(partSummary -> new PartETag(partSummary.getPartNumber(),
                    partSummary.getETag()))
                .collect(Collectors.toList()));
            // Listing is paged: the marker moves past the last part seen, and the loop repeats
            // until a page is no longer truncated, so uploads with more parts than one page holds
            // are still fully collected.
            listPartsRequest.setPartNumberMarker(partListing.getNextPartNumberMarker());
        } while (partListing.isTruncated());

        CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest()
            .withBucketName(bucketName)
            .withKey(path)
            .withUploadId(uploadId)
            .withPartETags(partETags);
        amazonS3.completeMultipartUpload(request);
        // Only bucket and key are set; name, suffix and size stay unset for multipart results.
        return new OssFile().setBucket(bucketName).setKey(path);
    }

    /**
     * 简单上传
     * @param bucketName
     * @param key
     * @param file
     * @return
     */
    public OssFile upload(String bucketName, String key, File file) {
        // Here the caller chooses the key, unlike the other upload paths, which generate one.
        amazonS3.putObject(bucketName, key, file);
        return new OssFile()
            .setBucket(bucketName)
            .setKey(key)
            .setName(file.getName())
            .setSuffix(FileUtils.getExtensionName(file.getName()))
            .setSize(FileUtils.getSize(file.length()));
    }

    public OssFile upload(String bucketName, String prefix, MultipartFile file) throws IOException {
        // getName() is the form field name; the client's file name carries the extension
        String fileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getName();
        // The extension comes from the client file name, so the generated key keeps the same
        // suffix.
        String extension = FileUtils.getExtensionName(fileName);
        String key = generateKey(prefix, extension);
        // The stream is stored with empty metadata; the size in the result is read from the
        // MultipartFile instead.
        amazonS3.putObject(bucketName, key, file.getInputStream(), new ObjectMetadata());
        return new OssFile()
                .setBucket(bucketName)
                .setKey(key)
                .setName(fileName)
                .setSuffix(FileUtils.getExtensionName(fileName))
                .setSize(FileUtils.getSize(file.getSize()));
    }

    /**
     * 生成预签名地址
     * @param bucketName
     * @param key
     * @param expireDate
     * @return
     */
    public String generatePreSignedUrl(String bucketName, String key, Date expireDate) {
        // Signs a GET for the object that stops working at expireDate.
        return amazonS3.generatePresignedUrl(bucketName, key, expireDate).toString();
    }

    /**
     * 获取cnd完整地址
     * @param bucketName
     * @param key
     * @return
     */
    public String getUrl(String bucketName, String key) {
        // Builds the object's address from the endpoint and path-style setting; it carries no
        // signature, so access depends on the object's own read permissions.
        return amazonS3.getUrl(bucketName, key).toString();
    }


    /**
     * Makes the prefix end in a slash, or empty when null, then appends a dash-free UUID and the
     * extension; for example, prefix "docs" and extension "pdf" give "docs/" followed by 32 hex
     * characters and ".pdf".
     */
    private static String generateKey(String prefix, String extension) {
        if (prefix == null) {
            prefix = "";
        } else if(!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return prefix + IdUtil.fastSimpleUUID() + "." + extension;
    }

    /**
     * Endpoint and region come from the properties, so any S3-compatible service can be targeted;
     * credentials are fixed for the client's lifetime, and the path-style flag decides whether the
     * bucket goes in the URL path or the host name.
     */
    public OssTemplate(OssProperties ossProperties) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        AwsClientBuilder.EndpointConfiguration endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(ossProperties.getEndpoint(), ossProperties.getRegion());
        AWSCredentials awsCredentials = new BasicAWSCredentials(ossProperties.getAccessKey(), ossProperties.getSecretKey());
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
        amazonS3 = AmazonS3Client.builder()
            .withEndpointConfiguration(endpointConfiguration)
            .withClientConfiguration(clientConfiguration)
            .withCredentials(awsCredentialsProvider)
            .disableChunkedEncoding()
            .withPathStyleAccessEnabled(ossProperties.getPathStyleAccess())
                .build();
    }
}
