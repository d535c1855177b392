package host;

/**
 * Stand-in for a business service of the app that calls GaiPromptService (service GaiPromptCallBackService): it
 * receives the asynchronous results and writes each to the client log as "GaiPromptCallBackService notify RESULT".
 */
public class PromptCallBackService {
    public void notify(String result) {
        Host.log("GaiPromptCallBackService notify " + result);
    }
}
