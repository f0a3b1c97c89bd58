/*
 * Exercises ResourceLoader.load with three ModeLoader providers, each handing out coded Mode
 * resources, and checks the map it fills. The map is keyed by code. A later provider's resource
 * replaces an earlier one with the same code, and a provider returning an empty list adds nothing.
 */
package kd.swc.hsas.business.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Jobs;

public class ResourceLoaderTest {

    /** A resource with a code, as the providers below hand them out. */
    public static class Mode implements CodeEntity<String> {
        /**
         * getCode returns this value, and load uses it as the map key, so two modes with equal
         * codes collide.
         */
        private final String code;
        private final String name;

        Mode(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /** The kind of provider that the services file registers three of. */
    public interface ModeLoader extends ResourceLoader<Mode> {
    }

    public static class BaseModes implements ModeLoader {
        @Override
        public List<Mode> support() {
            return Arrays.asList(new Mode("monthly", "Monthly"), new Mode("weekly", "Weekly"));
        }
    }

    public static class NoModes implements ModeLoader {
        @Override
        public List<Mode> support() {
            return Collections.emptyList();
        }
    }

    public static class WeeklyOverride implements ModeLoader {
        @Override
        public List<Mode> support() {
            return Collections.singletonList(new Mode("weekly", "Weekly (two-week cycle)"));
        }
    }

    @Test
    void mergesProvidersByCodeLaterOnesWinEmptyOnesSkipped() throws Exception {
        // load fills a map given as its second argument, so the outcome is read back from the
        // call's arguments rather than from a return value.
        JSONObject out = Jobs.run("/jobs/f/empty.json", "call:" + ResourceLoader.class.getName() + "#load",
            "/jobs/f/resourceloader-args.json");
        JSONObject map = out.getJSONArray("arguments").getJSONObject(1);
        // Two keys, not three: WeeklyOverride's weekly replaces the one from BaseModes, and
        // NoModes contributes none.
        assertEquals(2, map.size());
        assertEquals("Monthly", map.getJSONObject("monthly").getString("name"));
        assertEquals("Weekly (two-week cycle)", map.getJSONObject("weekly").getString("name"));
    }
}
