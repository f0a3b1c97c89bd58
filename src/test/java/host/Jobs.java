package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Runs a job through the stand-in host's runner, as the README's command does, on test resources. */
public final class Jobs {

    private Jobs() {
    }

    /** Data and arguments are resource paths such as "/jobs/b/synbizdata.json"; args may be null. */
    public static JSONObject run(String dataResource, String entry, String argsResource) throws Exception {
        return JSON.parseObject(JobRunner.run(read(dataResource), entry, argsResource == null ? null : read(argsResource)));
    }

    /** Same, with the arguments given as JSON text. */
    public static JSONObject runWith(String dataResource, String entry, String argsJson) throws Exception {
        return JSON.parseObject(JobRunner.run(read(dataResource), entry, argsJson));
    }

    /**
     * Paths starting with "/" resolve from the classpath root, not from this class's package.
     */
    public static String read(String resource) throws IOException {
        try (InputStream in = Jobs.class.getResourceAsStream(resource)) {
            // A missing resource fails here, naming its path, instead of surfacing later as a null
            // stream.
            if (in == null) {
                throw new IOException("no test resource " + resource);
            }
            // "\\A" makes next() return the whole stream as one token. An empty resource throws
            // NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
