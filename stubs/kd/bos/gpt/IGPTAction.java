package kd.bos.gpt;

/**
 * Stand-in for the host platform: the operation interface a custom operation implements, as the platform's GPT
 * service recognises it by name.
 */
public interface IGPTAction {
}
