package kd.ai.gai.plugin.flow;

/**
 * A custom operation class for the flow tests.
 */
public class WeatherAction implements IGPTAction {
}
