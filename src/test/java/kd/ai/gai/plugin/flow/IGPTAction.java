package kd.ai.gai.plugin.flow;

/**
 * The operation interface a custom operation implements, as the platform's GPT service recognises it by name.
 */
public interface IGPTAction {
}
