// Stand-in for the maker's shared library: reading packaged resource files.
package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.google.common.io.ByteStreams;

public final class ESUtils {

    private ESUtils() {
    }

    /** The text of a classpath resource; null when absent. */
    public static String getResourceFileAsString(String path) {
        try (InputStream in = ESUtils.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
