/*
 * Backs a dialog that downloads an API document from a user-entered URL and hands its text back to
 * the parent view. On OK, every address the URL's host resolves to is checked. Loopback, wildcard,
 * link-local, site-local and IPv6 unique-local addresses are refused unless the host is listed in
 * a system property; otherwise the text is fetched with HttpClientUtils.get and the dialog closes.
 * Cancel only closes the dialog, and an empty URL does nothing.
 */
package kd.ai.gai.plugin.agent.tool;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

public class GaiToolAPIImportFormPlugin extends AbstractFormPlugin {
    //按钮标识
    public final static String BTN_CANCEL = "btncancel";
    public final static String BTN_OK = "btnok";
    private final static String CONTROL_TEXT = "url";
    //可导入的内网主机（配置项，逗号分隔）
    private final static String INTERNAL_HOSTS_SETTING = "tool.import.internal.hosts";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        if (StringUtils.equals(key, BTN_OK)) {
            String url = (String) getModel().getValue(CONTROL_TEXT);
            if (StringUtils.isEmpty(url)) {
                return;
            }
            String config;
            try {
                //本机、内网地址只能从配置的主机导入
                String host = new URL(url).getHost();
                // All resolved addresses are checked, so a name that resolves to one internal
                // address among public ones is still refused.
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    // Masking the first byte with 0xfe matches the fc00::/7 unique-local range;
                    // for example fd00:: has first byte 0xfd, and 0xfd & 0xfe = 0xfc.
                    boolean internal = address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                            || address.isSiteLocalAddress() || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
                    // When the property is unset, the default "" gives a list with no real host
                    // names, so every internal address is refused.
                    if (internal && !Arrays.asList(System.getProperty(INTERNAL_HOSTS_SETTING, "").split(",")).contains(host)) {
                        getView().showErrorNotification(String.format("不允许从内网地址导入：%s", url));
                        return;
                    }
                }
                // A malformed URL, an unresolvable host and a failed download all end in the catch
                // below, and the dialog stays open.
                config = HttpClientUtils.get(url);
            } catch (Exception ex) {
                getView().showErrorNotification(String.format("获取接口文档失败：%s", ex.getMessage()));
                return;
            }
            getView().returnDataToParent(config);
            getView().close();
        } else if (StringUtils.equals(key, BTN_CANCEL)) {
            getView().close();
        }
    }
}
