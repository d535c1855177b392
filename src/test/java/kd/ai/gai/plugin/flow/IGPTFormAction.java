package kd.ai.gai.plugin.flow;

/**
 * The operation interface of an operation that acts on the business page, as the platform's GPT service recognises
 * it by name.
 */
public interface IGPTFormAction {
}
