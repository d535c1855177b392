package kd.bos.gpt;

/**
 * Stand-in for the host platform: the operation interface of an operation that acts on the business page, as the
 * platform's GPT service recognises it by name.
 */
public interface IGPTFormAction {
}
