/*
 * Opens the settings form through the host Client and checks that clicking its save toolbar item
 * sends back no lines at all.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Client;

class GaiSettingPluginTest {

    @Test
    void toolbarTakesClicks() {
        Client client = new Client();
        client.run("open gai_setting");
        assertEquals(Collections.emptyList(), client.run("item toolbarap bar_save"));
    }
}
