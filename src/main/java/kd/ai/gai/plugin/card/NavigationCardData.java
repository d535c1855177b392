/*
 * Holds the fixed catalogue of navigation cards and the actions behind them. Each card has an
 * English name that serves as its lookup key, a localized description, an optional card-level
 * action, and per button slot an action and a label. addButtonAction fills the action and the
 * label together in two maps. getNavigationCardDataList builds the four cards once into a shared
 * static list on first use and returns that same list afterwards. getNavigationCardData searches
 * that list by name.
 */
package kd.ai.gai.plugin.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.ai.gai.plugin.card.action.ShowFormAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;

class NavigationCardData {
    /**
     * The capacity of 4 matches the four cards. The list is shared by every caller and every page,
     * and it is filled only while it is empty.
     */
    private static final List<NavigationCardData> navigationCardDataList = new ArrayList<>(4);

    private String name;
    private String desc;

    private NavigationAction cardAction;

    /**
     * Both maps are created lazily by the first addButtonAction and keyed by slot. They stay null
     * for a card without buttons, which is why the readers below check for null.
     */
    private Map<NavigationButtonKey, NavigationAction> mapButtonActions;
    private Map<NavigationButtonKey, String> mapButtonNames;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setCardAction(NavigationAction cardAction) {
        this.cardAction = cardAction;
    }

    public NavigationAction getCardAction() {
        return cardAction;
    }

    public NavigationCardData(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    /**
     * True once at least one slot has been added to the card.
     */
    public boolean isNeedShowButton() {
        return mapButtonActions != null && mapButtonActions.size() > 0;
    }

    /**
     * Adding the same slot again replaces its action and its label.
     */
    public void addButtonAction(NavigationButtonKey key, String buttonName, NavigationAction navigationAction) {
        if (mapButtonActions == null) {
            mapButtonActions = new HashMap<>(1);
        }
        mapButtonActions.put(key, navigationAction);

        if (mapButtonNames == null) {
            mapButtonNames = new HashMap<>(1);
        }
        mapButtonNames.put(key, buttonName);
    }

    public NavigationAction getButtonAction(NavigationButtonKey key) {
        if (mapButtonActions == null) {
            return null;
        }
        // Returns null when the slot has no action, and the plugin then does nothing.
        return mapButtonActions.getOrDefault(key, null);
    }

    /**
     * Returns the live map itself, or null if no button was ever added.
     */
    public Map<NavigationButtonKey, NavigationAction> getAllButtonActions() {
        return mapButtonActions;
    }

    /**
     * Returns "" rather than null, so unused slots get empty labels in the card rows.
     */
    public String getButtonName(NavigationButtonKey key) {
        if (mapButtonNames == null) {
            return "";
        }
        return mapButtonNames.getOrDefault(key, "");
    }

    /**
     * Synchronized on the class so that concurrent first calls build the list only once. A
     * non-empty list is returned as it stands, so descriptions and labels resolved through
     * ResManager keep the text loaded on the first call. Callers receive the shared mutable list
     * itself.
     */
    public static synchronized List<NavigationCardData> getNavigationCardDataList() {
        if (!navigationCardDataList.isEmpty()) {
            return navigationCardDataList;
        }
        // 智能助手
        NavigationCardData cardData = new NavigationCardData("Assistant Builder", ResManager.loadKDString("新一代智能助手开发", "GaiCardNavigationPlugin_0", "ai-gai-plugin"));
        // Assistant Builder has a single slot whose action only shows a coming-soon message.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增助手", "GaiCardNavigationPlugin_1", "ai-gai-plugin"),
                new NavigationAction() {
                    @Override
                    public void operate(IFormView view) {
                        view.showMessage(ResManager.loadKDString("功能开发中，敬请期待", "GaiCardNavigationPlugin_2", "ai-gai-plugin"), "", MessageTypes.ComingSoon);
                    }
                });
        navigationCardDataList.add(cardData);

        // 智能体
        cardData = new NavigationCardData("Agent Builder", ResManager.loadKDString("自主分析、规划并调用工具，完成复杂任务", "GaiCardNavigationPlugin_3", "ai-gai-plugin"));
        // The plugin intercepts this form id and opens the form itself with a refresh callback, so
        // this action's operate is not called on button clicks.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增智能体", "GaiCardNavigationPlugin_4", "ai-gai-plugin"), new ShowFormAction(GaiFormIdEnum.GAI_AGENT_BASE.getId(), ShowType.Modal));
        // The second slot opens the gai_process bill in a new main tab.
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO, ResManager.loadKDString("新增任务流", "GaiCardNavigationPlugin_7", "ai-gai-plugin"), new ShowBillAction("gai_process", ShowType.MainNewTabPage));
        navigationCardDataList.add(cardData);

        // 插件
        cardData = new NavigationCardData("Tool Builder", ResManager.loadKDString("灵活组装插件、提示词，输出稳定可控", "GaiCardNavigationPlugin_5", "ai-gai-plugin"));

        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("新增插件", "GaiCardNavigationPlugin_6", "ai-gai-plugin"), new ShowBillAction("gai_tool", ShowType.MainNewTabPage));
        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_TWO, ResManager.loadKDString("新增提示词", "GaiCardNavigationPlugin_8", "ai-gai-plugin"), new ShowBillAction("gai_prompt", ShowType.MainNewTabPage));

        navigationCardDataList.add(cardData);

        // 定制模型
        cardData = new NavigationCardData("Model Builder", ResManager.loadKDString("打造企业自己的大模型", "GaiCardNavigationPlugin_9", "ai-gai-plugin"));

        cardData.addButtonAction(NavigationButtonKey.BUTTONAP_ONE, ResManager.loadKDString("定制大模型", "GaiCardNavigationPlugin_10", "ai-gai-plugin"), new NavigationAction() {
            @Override
            public void operate(IFormView view) {
                view.showMessage(ResManager.loadKDString("功能开发中，敬请期待", "GaiCardNavigationPlugin_2", "ai-gai-plugin"), "", MessageTypes.ComingSoon);
            }
        });

        // The order of the add calls fixes the row order on the page: Assistant, Agent, Tool,
        // Model.
        navigationCardDataList.add(cardData);

        return navigationCardDataList;
    }

    /**
     * Match is exact and case-sensitive on the English name. Returns null if no card matches,
     * including for a null name. Calling it also builds the list if it is still empty.
     */
    public static NavigationCardData getNavigationCardData(String name) {
        List<NavigationCardData> cardDataList = getNavigationCardDataList();
        for (NavigationCardData data : cardDataList) {
            if (data.getName().equals(name)) {
                return data;
            }
        }
        return null;
    }
}
