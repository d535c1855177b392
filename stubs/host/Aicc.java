package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's AI capability centre (AICC) service: its service instances are those named in
 * the setting aicc.instances, each with its name, API url and key from the settings aicc.{number}.*; an instance is
 * active unless the system property aicc.{number}.active (a setting, or -D on the command line) is false.
 */
public class Aicc {
    /** One map per instance: number, name, url, key, active (a Boolean). */
    public List<Map<String, Object>> getInstances() {
        List<Map<String, Object>> instances = new ArrayList<>();
        for (String number : Host.setting("aicc.instances").split(",")) {
            number = number.trim();
            Map<String, Object> instance = new HashMap<>();
            instance.put("number", number);
            instance.put("name", Host.setting("aicc." + number + ".name"));
            instance.put("url", Host.setting("aicc." + number + ".url"));
            instance.put("key", Host.setting("aicc." + number + ".key"));
            instance.put("active", !"false".equals(System.getProperty("aicc." + number + ".active")));
            instances.add(instance);
        }
        return instances;
    }
}
