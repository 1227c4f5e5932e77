/*
 * Integration test that uploads a local file through OssTemplate, checks the returned metadata,
 * then reads the bytes back through a time-limited pre-signed URL.
 */
package me.beldatia.oss.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Runs against the S3Mock server that stubs/s3-server starts. */
@SpringBootTest
class OssTemplateTest {

    @Autowired
    OssTemplate ossTemplate;

    @Test
    void uploadsLocalFileAndSignsUrlThatFetchesIt(@TempDir File dir) throws Exception {
        File file = new File(dir, "report.tar.gz");
        Files.write(file.toPath(), new byte[2048]);

        OssFile ossFile = ossTemplate.upload("demo", "reports/report.tar.gz", file);
        // Only the last extension counts, so the suffix is gz, and 2048 zero bytes format as
        // 2.00KB.
        assertThat(ossFile).isEqualTo(new OssFile().setBucket("demo").setKey("reports/report.tar.gz")
            .setName("report.tar.gz").setSuffix("gz").setSize("2.00KB"));

        // The URL expires one minute ahead, which leaves time for the plain unauthenticated read
        // below.
        String url = ossTemplate.generatePreSignedUrl("demo", "reports/report.tar.gz", new Date(System.currentTimeMillis() + 60_000));
        try (var in = new URL(url).openStream()) {
            assertThat(in.readAllBytes()).isEqualTo(new byte[2048]);
        }
    }
}
