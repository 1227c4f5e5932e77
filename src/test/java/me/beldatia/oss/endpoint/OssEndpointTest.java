/*
 * Drives the OSS HTTP endpoints through MockMvc, then checks what was stored by sending real HTTP
 * requests to the returned URLs. Covers the metadata from a single upload, an upload that returns
 * a URL, a multipart flow of initiate, pre-signed part PUTs and complete, and the rejection of a
 * blank uploadId.
 */
package me.beldatia.oss.endpoint;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import me.beldatia.oss.core.OssTemplate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/** Runs against the S3Mock server that stubs/s3-server starts. */
@SpringBootTest
@AutoConfigureMockMvc
class OssEndpointTest {

    /**
     * One shared JDK client sends the real requests, because MockMvc has no network server that
     * pre-signed URLs could reach.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Nine bytes under form field file, hence the expected size 9B and suffix txt.
     */
    static final MockMultipartFile FILE = new MockMultipartFile("file", "notes.txt", "text/plain", "hello oss".getBytes());

    @Autowired
    MockMvc mvc;

    @Autowired
    ObjectMapper json;

    @Autowired
    OssTemplate ossTemplate;

    /**
     * Returns the whole body without checking the status, so a failed fetch shows up as a byte
     * mismatch.
     */
    static byte[] fetch(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Test
    void uploadStoresFileUnderPrefix() throws Exception {
        // The key must be the prefix, a slash, 32 hex characters and the original extension, so
        // the stored name is generated.
        String body = mvc.perform(multipart("/oss/upload").file(FILE).param("bucket", "demo").param("prefix", "docs"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.bucket").value("demo"))
            .andExpect(jsonPath("$.key").value(org.hamcrest.Matchers.matchesPattern("docs/[0-9a-f]{32}\\.txt")))
            .andExpect(jsonPath("$.name").value("notes.txt"))
            .andExpect(jsonPath("$.suffix").value("txt"))
            .andExpect(jsonPath("$.size").value("9B"))
            .andReturn().getResponse().getContentAsString();
        // The generated key is read from the JSON to prove the object exists under it.
        String key = json.readTree(body).get("key").asText();
        assertThat(fetch(ossTemplate.getUrl("demo", key))).isEqualTo(FILE.getBytes());
    }

    @Test
    void uploadForUrlReturnsFetchableUrl() throws Exception {
        // The prefix has a trailing slash here, unlike docs above, so both prefix forms are
        // tested.
        String url = mvc.perform(multipart("/oss/upload-for-url").file(FILE).param("bucket", "demo").param("prefix", "docs/"))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        assertThat(url).contains("/demo/docs/").doesNotContain("//demo/docs//");
        assertThat(fetch(url)).isEqualTo(FILE.getBytes());
    }

    @Test
    void multipartUploadJoinsPresignedPartsInOrder() throws Exception {
        // The extension is passed without a dot, and the JSON reply holds the generated filename
        // and the uploadId that every later call repeats.
        String initiated = mvc.perform(get("/oss/multipart-upload/initiate")
                .param("bucket", "demo").param("prefix", "big").param("extension", "bin"))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsString();
        Map<?, ?> upload = json.readValue(initiated, Map.class);
        String key = (String) upload.get("filename");
        String uploadId = (String) upload.get("uploadId");
        assertThat(key).matches("big/[0-9a-f]{32}\\.bin");

        // In S3 multipart uploads every part except the last must be at least 5 MiB, so the first
        // part is exactly that size and the tail is tiny.
        byte[] first = new byte[5 * 1024 * 1024];
        first[0] = 1;
        byte[] second = "tail".getBytes();
        byte[][] parts = {first, second};
        // Part numbers start at 1, so index i becomes partNumber i+1, and each part is signed for
        // the same uploadId.
        for (int i = 0; i < parts.length; i++) {
            String url = mvc.perform(get("/oss/multipart-upload/pre-sign-url").param("bucket", "demo")
                    .param("path", key).param("partNumber", String.valueOf(i + 1)).param("uploadId", uploadId))
                .andReturn().getResponse().getContentAsString();
            // Each PUT goes straight to storage and must return 200 before completion.
            HttpResponse<String> put = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(parts[i])).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(put.statusCode()).isEqualTo(200);
        }

        mvc.perform(post("/oss/multipart-upload/complete").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("bucket", "demo", "path", key, "uploadId", uploadId))))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.bucket").value("demo"))
            .andExpect(jsonPath("$.key").value(key));
        byte[] stored = fetch(ossTemplate.getUrl("demo", key));
        // Parts are joined in part-number order, so 5,242,880 + 4 = 5,242,884 bytes, starting with
        // the first part.
        assertThat(stored).hasSize(first.length + second.length).startsWith(first).endsWith(second);
    }

    @Test
    void completeWithBlankUploadIdIsBadRequest() throws Exception {
        // A space-only uploadId parses as JSON but fails NotBlank, which gives 400.
        mvc.perform(post("/oss/multipart-upload/complete").contentType(MediaType.APPLICATION_JSON)
                .content("{\"bucket\":\"demo\",\"path\":\"big/x.bin\",\"uploadId\":\" \"}"))
            .andExpect(status().isBadRequest());
    }
}
