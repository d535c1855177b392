package bizapp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.gpt.IGPTAction;

/**
 * Stand-in for a business app's code, which the platform loads: a custom operation; its action tells the weather
 * of the input city, for as many days as asked (one when not given).
 */
public class WeatherAction implements IGPTAction {

    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String days = params.get("days") == null || params.get("days").isEmpty() ? "1" : params.get("days");
        Map<String, String> result = new HashMap<>();
        result.put("weather", action + "：" + params.get("city") + "未来" + days + "天晴");
        return result;
    }
}
