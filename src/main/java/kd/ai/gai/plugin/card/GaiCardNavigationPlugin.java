/*
 * Drives a card-entry navigation page. Before data binding, it fills the entry_navigation card
 * entry with one row per NavigationCardData card, writes each card's button labels into the row,
 * applies per-row styles and caches the current org id in the page cache. Clicks come back by
 * three routes. A row click runs the card's own action. A click on a registered flex, button or
 * vector control passes its key to cardEntryOperate, and a hyperlink click passes the field name
 * there. cardEntryOperate resolves the key to a button slot through NavigationButtonKey, finds the
 * card from the selected row's name and runs that slot's action.
 */
package kd.ai.gai.plugin.card;

import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.card.action.NavigationAction;
import kd.ai.gai.plugin.card.action.ShowFormAction;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiCardNavigationPlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener, HyperLinkClickListener {


    private static final Log logger = LogFactory.getLog(GaiCardNavigationPlugin.class);

    /**
     * 项目卡片
     */
    private static final String KEY_ENTRY_NAVIGATION = "entry_navigation";
    /**
     * 项目卡片
     */
    private static final String KEY_CARDENTRYROWAP = "cardentryrowap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card entry gets all three listener kinds, so row clicks, control clicks and
        // hyperlink clicks inside it all reach this plugin.
        CardEntry cardEntry = this.getControl(KEY_ENTRY_NAVIGATION);
        cardEntry.addRowClickListener(this);
        cardEntry.addClickListener(this);
        cardEntry.addHyperClickListener(this);
        // Registers the four control keys of each of the three button slots, twelve keys in all.
        // The txt_button_* keys are not listed here; they are row fields, their clicks arrive
        // through hyperLinkClick, and parse also accepts them.
        addClickListeners(
                NavigationButtonKey.BUTTONAP_ONE.getFlexkey(), NavigationButtonKey.BUTTONAP_ONE.getButtonKey(), NavigationButtonKey.BUTTONAP_ONE.getVectorkey(), NavigationButtonKey.BUTTONAP_ONE.getFlexTxtButtonKey(),
                NavigationButtonKey.BUTTONAP_TWO.getFlexkey(), NavigationButtonKey.BUTTONAP_TWO.getButtonKey(), NavigationButtonKey.BUTTONAP_TWO.getVectorkey(), NavigationButtonKey.BUTTONAP_TWO.getFlexTxtButtonKey(),
                NavigationButtonKey.BUTTONAP_THREE.getFlexkey(), NavigationButtonKey.BUTTONAP_THREE.getButtonKey(), NavigationButtonKey.BUTTONAP_THREE.getVectorkey(), NavigationButtonKey.BUTTONAP_THREE.getFlexTxtButtonKey()
        );
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadNavigation();
        // The org id is stored as text under "createOrg" in the page cache, so later requests of
        // the same page can read it.
        Long orgId = RequestContext.get().getOrgId();
        this.getPageCache().put("createOrg", String.valueOf(orgId));
    }

    private void loadNavigation() {
        CardCustomStyle cardCustomStyle = new CardCustomStyle();
        List<NavigationCardData> navigationCardDataList = NavigationCardData.getNavigationCardDataList();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_NAVIGATION);
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_NAVIGATION);
        // Clearing first makes every bind rebuild the rows from scratch instead of appending
        // duplicates. Rows are added in list order, and the same index i is passed to
        // setCardRowStyle.
        rows.clear();
        for (int i = 0; i < navigationCardDataList.size(); i++) {
            NavigationCardData cardData = navigationCardDataList.get(i);
            DynamicObject row = new DynamicObject(entryType);
            row.set("name", cardData.getName());
            row.set("desc", cardData.getDesc());
            // 按钮名称
            row.set("txt_button_one", cardData.getButtonName(NavigationButtonKey.BUTTONAP_ONE));
            row.set("txt_button_two", cardData.getButtonName(NavigationButtonKey.BUTTONAP_TWO));
            row.set("txt_button_three", cardData.getButtonName(NavigationButtonKey.BUTTONAP_THREE));
            rows.add(row);
            // 是否显示3个按钮
            cardCustomStyle.setCardRowStyle(i, cardData);

        }
        // The style collected over all rows is applied to the row container in one call after the
        // loop.
        FormPulginUtil.setCustomStyle(this.getView(), KEY_CARDENTRYROWAP, cardCustomStyle.getStyle());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int iRowIndex = evt.getRow();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_NAVIGATION);
        DynamicObject row = rows.get(iRowIndex);
        // The row's name was written from cardData.getName(), so this lookup returns the same card
        // object. Cards without a card action are ignored.
        NavigationCardData cardData = NavigationCardData.getNavigationCardData(row.getString("name"));
        if (cardData != null && cardData.getCardAction() != null) {
            cardData.getCardAction().operate(this.getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 按钮控件在Layout容器容器
        if (evt.getSource() instanceof Container || evt.getSource() instanceof Button || evt.getSource() instanceof Vector) {
            String key = ((Control) evt.getSource()).getKey();
            cardEntryOperate(key);
        }
    }

    private void cardEntryOperate(String key) {
        // parse returns null for any key outside the five keys of each slot, so such clicks stop
        // here.
        NavigationButtonKey buttonKey = NavigationButtonKey.parse(key);
        if (buttonKey == null) {
            return;
        }
        CardEntry cardEntry = this.getControl(KEY_ENTRY_NAVIGATION);
        // The card is identified by the first selected row of the card entry; with no selection,
        // nothing runs.
        int[] selRowIndex = cardEntry.getSelectRows();
        if (selRowIndex.length == 0) {
            return;
        }
        String cardname = cardEntry.getEntryData().getDataEntitys()[selRowIndex[0]].getString("name");
        NavigationCardData cardData = NavigationCardData.getNavigationCardData(cardname);
        if (cardData == null) {
            return;
        }
        // Example: key "vectorap_two" on the Agent Builder row parses to BUTTONAP_TWO, which maps
        // to the ShowBillAction for "gai_process", and its operate is called. A slot the card does
        // not define yields null and does nothing.
        NavigationAction buttonAction = cardData.getButtonAction(buttonKey);
        if (buttonAction != null) {
            if (buttonAction instanceof ShowFormAction) {
                ShowFormAction showFormAction = (ShowFormAction) buttonAction;
                // 新增智能体以模态方式打开，关闭后回调刷新
                if (StringUtils.equalsIgnoreCase(showFormAction.getFormId(), GaiFormIdEnum.GAI_AGENT_BASE.getId())) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setFormId(GaiFormIdEnum.GAI_AGENT_BASE.getId());
                    fsp.setCloseCallBack(new CloseCallBack(this, "refresh"));
                    this.getView().showForm(fsp);
                } else {
                    buttonAction.operate(this.getView());
                }
            } else {
                buttonAction.operate(this.getView());
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // A field name such as "txt_button_one" resolves through txtButtonKey to BUTTONAP_ONE, so
        // a label click behaves like a click on that slot's button.
        cardEntryOperate(hyperLinkClickEvent.getFieldName());
    }

}
