/*
 * A form plugin that shows the current skills, agents and processes alike, both as a grid list and
 * as a card entry, and lets the user switch between the two views and open a skill's bill in a new
 * tab. After data binding, refreshData builds a list of CosmicSkill view objects once per plugin
 * instance. It starts from SkillService, adds tool, prompt and repo counts from AgentService for
 * agents, and counts flow actions from the gai_process records for processes, then fills both
 * entries from that same list. The chosen view mode lives in the page cache, and the custom event
 * "refreshFromGridContainer" drops the cached list and reloads.
 */
package kd.ai.gai.plugin.card;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.plugin.card.action.OpenMenuAction;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Listens for button clicks, for row clicks and for hyperlink clicks in the list grid; the card
 * entry is handled through the click on its custom card control.
 */
public class GaiCardCosmicPlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener, HyperLinkClickListener {


    private static final String KEY_BUTTON_COSMIC = "btncosmic";
    private static final String KEY_FLEX_AGENTLIST = "flex_agentlist";
    private static final String KEY_VECT_LIST = "vect_list";
    private static final String KEY_VECT_CARD = "vect_card";
    private static final String KEY_BUTTONAP = "buttonap";
    private static final String KEY_CARDENTRYROWAP = "cardentryrowap";
    private static final String KEY_LABEL_AGENTLIST_TITLE = "lbl_agentlist_title";
    private static final String KEY_BTN_ADDASSISTANT = "btn_addassistant";
    private static final String KEY_VECTOR_BTN_ADDASSISTANT = "vector_btn_addassistant";
    private static final String KEY_FLEX_BTN_ADDASSISTANT = "flex_btn_addassistant";
    private static final String KEY_BTN_ADDAGENT = "btn_addagent";
    private static final String KEY_FLEX_ADDAGENT = "flex_addagent";
    private static final String KEY_VECTOR_ADDAGENT = "vector_addagent";
    private static final String KEY_LBL_ADDAGENT = "lbl_addgent";
    private static final String KEY_LBL_ADDPROCESS = "lbl_addprocess";
    private static final String KEY_AGENTLIST = "agentlist";
    private static final String KEY_AGENTID = "agentid";
    private static final String KEY_PICTURE = "picture";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SKILLTYPE = "skilltype";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MODIFIER = "modifier";
    private static final String KEY_MODIFYTIME = "modifytime";
    private static final String KEY_AGENTCARDLIST = "agentcardlist";
    private static final String KEY_CARD_AGENTID = "card_agentid";
    private static final String KEY_CARD_PICTURE = "card_picture";
    private static final String KEY_CARD_NUMBER = "card_number";
    private static final String KEY_CARD_NAME = "card_name";
    private static final String KEY_CARD_DESCRIPTION = "card_description";
    private static final String KEY_CARD_SKILLTYPE = "card_skilltype";
    private static final String KEY_CARD_PLUGIN = "card_plugin";
    private static final String KEY_CARD_OPERATION = "card_operation";
    private static final String KEY_CARD_PROMPT = "card_prompt";
    private static final String KEY_CARD_KNOWLEDGE = "card_knowledge";
    private static final String KEY_IMAGEAPCANGQIONG = "imageapcangqiong";

    /**
     * Page-cache key under which the current ListMode is stored by its enum name, so the mode
     * survives between requests of the same page.
     */
    private static final String CACHE_KEY_LISTMODE = "listmode";

    /**
     * Field on gai_process that holds the Base64-encoded flow JSON decoded in
     * getProcessCosmicSkill.
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";




    /**
     * Per-instance cache of the converted skills, shared by both loaders so one refresh queries
     * the services only once; null means not loaded yet, while an empty list means loaded with no
     * skills.
     */
    private List<CosmicSkill> cosmicSkillList;



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on any of these keys that the switch in click does not name fall through to its
        // default and do nothing.
        addClickListeners(KEY_BUTTON_COSMIC,KEY_VECT_LIST,KEY_VECT_CARD,KEY_BUTTONAP,KEY_BTN_ADDASSISTANT,KEY_VECTOR_BTN_ADDASSISTANT,KEY_FLEX_BTN_ADDASSISTANT,KEY_LBL_ADDAGENT,KEY_LBL_ADDPROCESS);
        EntryGrid entryGrid = this.getControl(KEY_AGENTLIST);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the number column is a link; clicking it opens the selected grid row in the same
        // way the card control does for card mode.
        if(hyperLinkClickEvent.getFieldName().equals(KEY_NUMBER)){
            showSelectedSkillinfo(ListMode.List);
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key) {
            case KEY_BUTTON_COSMIC:
                OpenMenuAction openMenuAction = new OpenMenuAction("gai", "gai_gpt_assistant_config");
                openMenuAction.operate(this.getView());
                break;
            case KEY_VECT_LIST:
                switchAgentListMode(ListMode.List);
                break;
            case KEY_VECT_CARD:
                switchAgentListMode(ListMode.Card);
                break;
            case KEY_BUTTONAP://自定义名片控件
                // The card control reports a click, and showSelectedSkillinfo then reads the card
                // entry's selected row.
                showSelectedSkillinfo(ListMode.Card);
                break;
            case KEY_BTN_ADDASSISTANT:
            case KEY_VECTOR_BTN_ADDASSISTANT:
            case KEY_FLEX_BTN_ADDASSISTANT:
                showAddAssistant();
            default:
                break;
        }

    }

    private void showAddAssistant(){
        // Shows a localized coming-soon message; the key and resource project must match an entry
        // in the resource bundle.
        getView().showMessage(ResManager.loadKDString("功能开发中，敬请期待","GaiCardCosmicPlugin_0","ai-gai-plugin",new Object[0]),"",MessageTypes.ComingSoon);
    }

    /**
     * 显示所选技能的详情
     */
    private void showSelectedSkillinfo(ListMode listMode) {
        // Stays 0 when the row has no id, which ends the method below without opening anything.
        Long agentId = 0L;
        String type;
        if(listMode==ListMode.Card){
            CardEntry cardEntry = this.getControl(KEY_AGENTCARDLIST);
            int[] selRowIndex= cardEntry.getSelectRows();
            if(selRowIndex.length==0){
                return;
            }
            // Only the first selected row is used, even when several are selected.
            agentId = cardEntry.getEntryData().getDataEntitys()[selRowIndex[0]].getLong(KEY_CARD_AGENTID);
            type = cardEntry.getEntryData().getDataEntitys()[selRowIndex[0]].getString(KEY_CARD_SKILLTYPE);
        }else {

            EntryGrid entryGrid = this.getControl(KEY_AGENTLIST);
            int[] selRowIndex= entryGrid.getSelectRows();
            if(selRowIndex.length==0){
                return;
            }
            agentId = entryGrid.getEntryData().getDataEntitys()[selRowIndex[0]].getLong(KEY_AGENTID);
            type = entryGrid.getEntryData().getDataEntitys()[selRowIndex[0]].getString(KEY_SKILLTYPE);

        }

        if(agentId==0L){
            return;
        }
        // The skill type was stored in the row as the Skill.Type value and is compared by its
        // string form; any type other than AGENT opens the process bill.
        if(type.equals(Skill.Type.AGENT.toString())) {
            ShowBillAction showBillAction = new ShowBillAction(GaiFormIdEnum.GAI_AGENT.getId(), ShowType.MainNewTabPage, agentId, OperationStatus.EDIT);
            showBillAction.operate(this.getView());
        }else {
            ShowBillAction showProcessAction = new ShowBillAction("gai_process", ShowType.MainNewTabPage, agentId, OperationStatus.EDIT);
            showProcessAction.operate(this.getView());
        }
    }

    private void switchAgentListMode(ListMode newMode){

        // When nothing is cached, getListMode stores and returns List, so the first call from
        // afterBindData with Card counts as a change and shows the card view.
        ListMode oldMode = getListMode();
        // Setting the same mode again does nothing, which avoids repeated visibility and colour
        // updates.
        if(oldMode!=newMode){
            setListMode(newMode);

            boolean bListMode = newMode == ListMode.List;
            boolean bCardMode = newMode == ListMode.Card;


            this.getView().setVisible(bListMode,KEY_AGENTLIST);
            this.getView().setVisible(bCardMode,KEY_AGENTCARDLIST);

            // The active toggle icon takes the user's theme colour and the inactive one is grey;
            // Color.decode expects a colour string such as "#999999".
            FormPulginUtil.setForeColor(this.getView(), KEY_VECT_LIST,
                    bListMode ? Color.decode(getThemeColor()) : Color.decode("#999999"));
            FormPulginUtil.setForeColor(this.getView(), KEY_VECT_CARD,
                    bCardMode ? Color.decode(getThemeColor()) : Color.decode("#999999"));

        }
    }

    /**
     *
     * 自定义名片控件 显示
     *
     */
    @Override
    public void afterBindData(EventObject e){
        // Order matters: refreshData fills both entries first, then the switch to Card mode makes
        // only the card entry visible.
        super.afterBindData(e);

        Image image = this.getControl(KEY_IMAGEAPCANGQIONG);
        // The image control gets a fixed path relative to the web application.
        image.setUrl("/kingdee/gai/images/pc/assistant/cangqiong.png");

        refreshData();

        switchAgentListMode(ListMode.Card);


    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        // Raised by the hosting container; forcing a reload is needed because the cached skill
        // list in this instance would otherwise be reused.
        if (e.getKey().equals("refreshFromGridContainer")) {
            forceRefreshData();
        }
    }
    /**
     * 获取当前用户主题色
     * @return 主题色值
     */
    public String getThemeColor(){
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> map = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        // Reads the "color" entry of the user theme map; the result is passed to Color.decode, so
        // a missing entry would make that decode fail.
        return (String)map.get("color");
    }


    private void forceRefreshData(){
        // Clearing the cache field makes getCosmicSkillList query the services again.
        this.cosmicSkillList=null;
        refreshData();
    }

    private void refreshData(){
        // Both loaders call getCosmicSkillList, so the second one reuses the list built by the
        // first.
        loadAgentCardList();
        loadAgentList();
    }

    private void loadAgentCardList() {
        List<CosmicSkill> cosmicSkillList = getCosmicSkillList();

        // clear
        this.getModel().deleteEntryData(KEY_AGENTCARDLIST);
        if(!cosmicSkillList.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(KEY_AGENTCARDLIST, cosmicSkillList.size());
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_AGENTCARDLIST);
        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_AGENTCARDLIST);
        rows.clear();
        DynamicObject row;
        // Card rows carry the counts shown on each card; a count stays 0 when it was never set,
        // for example the tool and repo counts of a process.
        for (int i = 0; i < cosmicSkillList.size(); i++) {
            CosmicSkill cosmicSkill = cosmicSkillList.get(i);
            row = new DynamicObject(entryType);

            row.set(KEY_CARD_AGENTID,cosmicSkill.getSkill().getId());
            String picUrl = cosmicSkill.getSkill().getPicture();
            if (StringUtils.isEmpty(picUrl)) {
                // A skill without a picture gets the common agent picture, prefixed with the
                // client host so the card gets a full URL.
                picUrl = getHost() + SystemAgentEnum.COMMON_AGENT.getPicture();
            }
            row.set(KEY_CARD_PICTURE,picUrl);
            row.set(KEY_CARD_NAME,cosmicSkill.getSkill().getName());
            row.set(KEY_CARD_DESCRIPTION,cosmicSkill.getSkill().getServiceDes());
            row.set(KEY_CARD_SKILLTYPE,cosmicSkill.getSkill().getType());
            row.set(KEY_CARD_PLUGIN,cosmicSkill.getToolCount());
            row.set(KEY_CARD_PROMPT,cosmicSkill.getPromptCount());
            row.set(KEY_CARD_KNOWLEDGE,cosmicSkill.getRepoCount());
            row.set(KEY_CARD_OPERATION,cosmicSkill.getOperationCount());

            rows.add(row);
        }
        // Pushes the rebuilt rows into the entry cache and redraws the control, because rows added
        // straight to the collection do not reach the client by themselves.
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(KEY_AGENTCARDLIST);
    }




    private String getHost() {
        // Only one trailing slash is removed, so a context path ending in "/" still joins cleanly
        // with the picture path that follows it.
        String host = RequestContext.get().getClientFullContextPath();
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        return host;
    }

    /**
     * The two ways the skill list can be shown: the grid (List) or the card entry (Card).
     */
    private enum ListMode{
        List,
        Card,
    }
    private void setListMode(ListMode listMode) {
        this.getPageCache().put(CACHE_KEY_LISTMODE, listMode.name());
    }

    private ListMode getListMode() {
        // A value not matching an enum name would make valueOf throw; only setListMode writes this
        // key, and it uses name().
        String sCacheValue = this.getPageCache().get(CACHE_KEY_LISTMODE);
        if(StringUtils.isEmpty(sCacheValue)) {
            setListMode(ListMode.List);
            return ListMode.List;
        }else {
            return ListMode.valueOf(sCacheValue);
        }
    }

    private void loadAgentList(  ) {
        // Fills the grid with the same skills as the card entry, adding the skill number (the
        // hyperlink column) and leaving out the counts.
        List<CosmicSkill> cosmicSkillList = getCosmicSkillList();

        // clear
        this.getModel().deleteEntryData(KEY_AGENTLIST);
        if(!cosmicSkillList.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(KEY_AGENTLIST, cosmicSkillList.size());
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_AGENTLIST);
        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_AGENTLIST);
        rows.clear();
        DynamicObject row;

        // Same delete, create and clear sequence as loadAgentCardList, so that the grid rows are
        // rebuilt from scratch.
        for (CosmicSkill cosmicSkill : cosmicSkillList) {
            row = new DynamicObject(entryType);

            row.set(KEY_AGENTID,cosmicSkill.getSkill().getId());
            String picUrl = cosmicSkill.getSkill().getPicture();
            if (StringUtils.isEmpty(picUrl)) {
                picUrl = getHost() + SystemAgentEnum.COMMON_AGENT.getPicture();
            }
            row.set(KEY_PICTURE,picUrl);
            row.set(KEY_NUMBER,cosmicSkill.getSkill().getNumber());
            row.set(KEY_NAME,cosmicSkill.getSkill().getName());
            row.set(KEY_DESCRIPTION,cosmicSkill.getSkill().getServiceDes());
            row.set(KEY_SKILLTYPE,cosmicSkill.getSkill().getType());

            rows.add(row);
        }
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(KEY_AGENTLIST);
    }

    private List<CosmicSkill> getCosmicSkillList(){
        // Returns the cached list when present; the fresh ArrayList assigned below is always
        // replaced before the method returns.
        if (this.cosmicSkillList != null) {
            return this.cosmicSkillList;
        } else {
            this.cosmicSkillList = new ArrayList<>(10);
        }

        // Both filters are null, and whatever SkillService returns for that is used as the full
        // skill list.
        List<Skill> skillList = SkillService.getList(null,null);

        if(skillList==null||skillList.isEmpty()){
            // Stores an immutable empty list, so later calls return it without querying again
            // until forceRefreshData.
            this.cosmicSkillList=Collections.emptyList();
            return this.cosmicSkillList;
        }

        this.cosmicSkillList = convertSkillListToCosmicSkillList(skillList);

        return this.cosmicSkillList;
    }

    private Map<Long, Agent> getAgentMap(List<Skill> skillList) {
        List<Long> agentSkillIdList = new ArrayList<>(skillList.size());
        for (Skill skill : skillList) {
            // The caller has already filtered to AGENT skills, so this loop keeps them all.
            if(skill.getType()== Skill.Type.AGENT){
                agentSkillIdList.add(skill.getId());
            }
        }

        //获取Agent列表
        List<Agent> agentList = getAgentList(agentSkillIdList);
        // Keyed by the agent id returned from the service; if two agents share an id, the later
        // one wins.
        Map<Long, Agent> mapAgent = new HashMap<>(agentList.size());
        for(ListIterator<Agent> listIterator = agentList.listIterator(); listIterator.hasNext();) {
            Agent agent = listIterator.next();
            mapAgent.put(agent.getAgentId(), agent);
        }

        return mapAgent;
    }


    private List<Agent> getAgentList(List<Long> agentIdList) {

        PageQuery query = new PageQuery();
        // The page size is -1 and only the listed ids are queried; an empty id list is still
        // passed to the service.
        query.setPageSize(-1);
        query.setIdList(agentIdList);
        PageResult<Agent> agentPageResult = AgentService.getAgentPage(query);

        List<Agent> agentList = Collections.emptyList();

        // A null page list becomes an empty list so that getAgentMap can iterate without a null
        // check.
        if(agentPageResult.getList()!=null){
            agentList = agentPageResult.getList();
        }
        return agentList;
    }
    private List<CosmicSkill> getProcessCosmicSkill(List<Skill> skillList) {
        // 只获取工作流类型的技能
        List<Skill> processSkillList = skillList.stream().filter(skill -> skill.getType()== Skill.Type.PROCESS).collect(Collectors.toList());

        List<Long> processSkillIdList = new ArrayList<>(processSkillList.size());
        for (Skill skill : processSkillList) {
            processSkillIdList.add(skill.getId());
        }
        // With no process skills the method returns early, so gai_process is not queried with an
        // empty id list.
        if(processSkillIdList.isEmpty()){
            return Collections.emptyList();
        }
        String sSelectFields = String.format("%s,%s","id",KEY_PROCESS_FLOWSTR);
        // Loads only the id and flow fields of the matching gai_process records, keyed by record
        // id.
        Map<Object, DynamicObject> processMap = BusinessDataServiceHelper.loadFromCache("gai_process", sSelectFields, new QFilter[]{
                new QFilter("id", "in", processSkillIdList.toArray())});

        List<CosmicSkill> cosmicSkills = new ArrayList<>(processSkillList.size());
        for(ListIterator<Skill> skillListIterator = processSkillList.listIterator(); skillListIterator.hasNext();) {
            Skill skill = skillListIterator.next();
            CosmicSkill cosmicSkill = new CosmicSkill(skill);
            DynamicObject process = processMap.getOrDefault(skill.getId(), null);
            int promptCount = 0;
            int operationCount = 0;
            // A process with no record or an empty flow keeps both counts at 0 but is still
            // listed.
            if(process!=null){
                String sFlow = process.getString(KEY_PROCESS_FLOWSTR);
                if(StringUtils.isNotEmpty(sFlow)) {
                    Flow flow = JsonUtil.fromBase64String(sFlow);
                    List<Action> actions = flow.getActions();
                    // Each JavaPluginAction counts as an operation and each LLMAction as a prompt;
                    // for example, a flow with two plugin actions and one LLM action gives
                    // operationCount 2 and promptCount 1.
                    for(Action action : actions) {
                        if(action instanceof JavaPluginAction) {
                            operationCount++;
                        }
                        if(action instanceof LLMAction){
                            promptCount++;
                        }
                    }

                    cosmicSkill.setPromptCount(promptCount);
                    cosmicSkill.setOperationCount(operationCount);

                }
            }
            cosmicSkills.add(cosmicSkill);
        }
        return cosmicSkills;
    }

    private List<CosmicSkill> getAgentCosmicSkill(List<Skill> skillList) {
        // 只获取Agent类型的技能
        List<Skill> agentSkillList = skillList.stream().filter(skill -> skill.getType()== Skill.Type.AGENT).collect(Collectors.toList());

        Map<Long, Agent> mapAgent = getAgentMap(agentSkillList);

        List<CosmicSkill> cosmicSkillList = new ArrayList<>(agentSkillList.size());
        for(ListIterator<Skill> skillListIterator = agentSkillList.listIterator(); skillListIterator.hasNext();) {
            Skill skill = skillListIterator.next();
            CosmicSkill cosmicSkill = new CosmicSkill(skill);
            Agent agent = mapAgent.getOrDefault(skill.getId(), null);
            // An agent skill with no matching agent keeps all counts at 0; any null tool, prompt
            // or repo list also counts as 0.
            if(agent!=null) {
                List<Tool> toolList = agent.getToolList();
                int count = toolList == null ? 0 : toolList.size();
                cosmicSkill.setToolCount(count);
                List<Prompt> promptList = agent.getPromptList();
                count = promptList == null ? 0 : promptList.size();
                cosmicSkill.setPromptCount(count);
                List<Repo> repoList = agent.getRepoList();
                count = repoList == null ? 0 : repoList.size();
                cosmicSkill.setRepoCount(count);
            }

            cosmicSkillList.add(cosmicSkill);
        }
        return cosmicSkillList;
    }

    /**
     * 将业务模型层（skill）对象，转换为视图层（card）对象
     */
    private List<CosmicSkill> convertSkillListToCosmicSkillList(List<Skill> skillList){
        // Skills of any type other than AGENT or PROCESS are left out, since only the two typed
        // lists below are joined.
        if(skillList==null||skillList.isEmpty()){
            return Collections.emptyList();
        }

        List<CosmicSkill> allSkillList = new ArrayList<>(skillList.size());

        List<CosmicSkill> agentSkillList = getAgentCosmicSkill(skillList);
        List<CosmicSkill> processSkillList = getProcessCosmicSkill(skillList);

        // Agents are added before processes, and List.sort is stable, so skills with equal order
        // numbers keep agents ahead of processes.
        allSkillList.addAll(agentSkillList);
        allSkillList.addAll(processSkillList);

        // 按技能的顺序号排序
        allSkillList.sort(Comparator.comparingInt(skill -> skill.getSkill().getOrder()));

        return allSkillList;
    }

    /**
     * View object pairing a Skill with the counts shown on its card; counts not set by the
     * converters stay at 0.
     */
    private static class CosmicSkill {
        Skill skill;
        int toolCount;
        int promptCount;
        int repoCount;
        int operationCount;

        public Skill getSkill() {
            return skill;
        }

        public void setSkill(Skill skill) {
            this.skill = skill;
        }

        public CosmicSkill(Skill skill) {
            this.skill = skill;
        }

        public int getToolCount() {
            return toolCount;
        }

        public void setToolCount(int toolCount) {
            this.toolCount = toolCount;
        }

        public int getPromptCount() {
            return promptCount;
        }

        public void setPromptCount(int promptCount) {
            this.promptCount = promptCount;
        }

        public int getRepoCount() {
            return repoCount;
        }

        public void setRepoCount(int repoCount) {
            this.repoCount = repoCount;
        }

        public int getOperationCount() {
            return operationCount;
        }

        public void setOperationCount(int operationCount) {
            this.operationCount = operationCount;
        }
    }

}
