/*
 * Chainable record describing a stored object, with its size held as formatted text.
 */
package me.beldatia.oss.core;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OssFile {

    private String bucket;

    private String key;

    private String name;

    private String suffix;

    private String size;
}
