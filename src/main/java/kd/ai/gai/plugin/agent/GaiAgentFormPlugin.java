/*
 * Drives the agent editing form, keeping two embedded custom controls in step with the form model:
 * "gpt_gai" is a chat playground and "agent_edit" is a skill editor. Model events and saves
 * rebuild the agent from the unsaved data entity and send it to the playground. Skill entries
 * (gai_agent_tool, gai_agent_prompt, gai_agent_repo) are filled by a list F7 dialog. Its close
 * callback rewrites the whole entry, and then refreshAgentEditData sends a fresh JSON snapshot to
 * agent_edit. Edit controls are locked or unlocked from the type, enable and ispreset values, and
 * later setEnable calls override earlier ones. The chat session id in the page cache links this
 * form to the context held in FlowCacheData.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AgentSkill;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.InitAgentPlaygroud;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.RepoTypeEnum;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements BeforeF7SelectListener so that the tool, prompt and process basedata fields
 * registered in registerListener are filtered by beforeF7Select.
 */
public class GaiAgentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(GaiAgentFormPlugin.class);

	private static final String KEY_LLM = "llm";
	private static final String KEY_ROLEMODE = "rolemode";
	private static final String KEY_USEORG = "useorg";
	private static final String KEY_TOOL = "tool";
	private static final String KEY_PROMPT = "prompt";
	private static final String KEY_PROCESS = "process";
	private static final String KEY_REPO = "repo";
	private static final String KEY_SEND_MSG = "sendmsg";
	private static final String NEW_ENTRY_TOOL = "newentrytool";
	private static final String NEW_ENTRY_PROMPT = "newentryprompt";
	private static final String NEW_ENTRY_PROCESS = "newentryprocess";
	private static final String BTN_ADD_TOOL = "btnaddtool";
	private static final String BTN_ADD_PROCESS = "btnaddprocess";
	private static final String BTN_ADD_PROMPT = "btnaddprompt";
	private static final String BTN_ADD_REPO = "btnaddrepo";
	/**
	 * The three style prefixes are joined with each entry of LLM_STYLE_ARR to form control keys,
	 * e.g. "llmstyleflex_" + "balance" gives "llmstyleflex_balance". click() relies on the style
	 * being the text after the first '_' of the key.
	 */
	public static final String KEY_LLMSTYLE_PREFIX = "llmstyle";
	public static final String KEY_LLMSTYLE_FLEX_PREFIX = "llmstyleflex_";
	public static final String KEY_LLMSTYLE_LABEL_PREFIX = "llmstylelabel_";
	public static final String KEY_LLMSTYLE_VECTOR_PREFIX = "llmstylevector_";
	/**
	 * This control key and the four event names are matched in customEvent when agent_edit raises
	 * an event.
	 */
	public static final String CUSTOM_CONTROL_AGENT_EDIT = "agent_edit";
	public static final String CUSTOM_EVENT_ADD_SKILL = "addSkill";
	public static final String CUSTOM_EVENT_DEL_SKILL = "delSkill";
	public static final String CUSTOM_EVENT_VIEW_SKILL = "viewSkill";
	public static final String CUSTOM_EVENT_AGENT_EDIT = "agentEdit";
	/**
	 * JSON keys in the agentEdit payload. repoEditable sits inside the "config" object, and
	 * editable sits at the top level.
	 */
	public static final String KEY_EDITABLE = "editable";
	public static final String KEY_REPO_EDITABLE = "repoEditable";

	public static final String KEY_BAR_SAVE = "bar_save";
	/**
	 * Counts filled rows across the tool, prompt and process entries, not repositories. Exceeding
	 * it cancels a Save, but after an F7 selection it only shows a warning.
	 */
	private static final int TOOL_MAX_COUNT = 10;
	/**
	 * Controls locked for a system-type, enabled or preset agent. The order of setEnable calls
	 * decides the final state, because a later call on the same key wins.
	 */
	private static final String[] EDIT_CONTROL_ARR = new String[] { "picture", "number", "name", KEY_USEORG, KEY_LLM,
			KEY_LLMSTYLE_PREFIX, "flexllmstyle", "remembercount", "app", KEY_ROLEMODE, "prologue", "description",
			"roledesc", KEY_BAR_SAVE, "gai_agent_repo", "gai_agent_start", "gai_agent_tool", "gai_agent_prompt",
			"gai_agent_process", "newentrystart", "newentryrepo", "deleteentryrepo",
			"deleteentrystart", "moveentryupstart", "moveentrydownstart",
			NEW_ENTRY_TOOL, "deleteentrytool", NEW_ENTRY_PROMPT,
			"deleteentryprompt", NEW_ENTRY_PROCESS, "deleteentryprocess" };
	/**
	 * A subset of EDIT_CONTROL_ARR that is re-enabled whenever the agent is not enabled. This lets
	 * a non-enabled system agent still change model, style, prologue and starter questions, unless
	 * the preset check runs afterwards and locks them again.
	 */
	private static final String[] EDIT_CONTROL_ARR_2 = new String[] { KEY_LLM, KEY_LLMSTYLE_PREFIX, "flexllmstyle", KEY_BAR_SAVE,
			"prologue", "gai_agent_start", "newentrystart", "deleteentrystart", "moveentryupstart",
			"moveentrydownstart" };

	/**
	 * Style names; each one is the suffix of one style card's flex, vector and label controls.
	 */
	private static final String[] LLM_STYLE_ARR = new String[] { "creativity", "balance", "precision" };
	/**
	 * Used by setLlmStyleFocusStatus whenever the incoming style is null or empty.
	 */
	public static final String DEFAULT_LLM_STYLE = "balance";
	/**
	 * Background of the selected style card.
	 */
	public static final String ENABLE_COLOR = "#FFFFFF";
	public static final String DISABLE_COLOR = "#999999";
	/**
	 * Border colour of unselected style cards. The selected card uses the user's theme colour
	 * instead.
	 */
	public static final String DEFAULT_BORDER_COLOR = "#d9d9d9";
	public static final String KEY_FLEX_TITLE = "flextitle";

	/**
	 * Model field keys for read-only hint texts, filled by initControlTips on every data bind.
	 */
	public static final String REMEMBER_COUNT_TIPS = "remembercounttips";
	public static final String LLM_TIPS = "llmtips";
	public static final String LLM_STYLE_TIPS = "llmstyletips";
	public static final String USEORG_TIPS = "useorgtips";
	public static final String APP_TIPS = "apptips";
	public static final String PROLOGUE_TIPS = "prologuetips";
	public static final String START_TIPS = "starttips";
	public static final String DESCRIPTION_TIPS = "descriptiontips";
	public static final String ADVANCED_CONFIG_TIPS = "advancedconfigtips";
	public static final String ROLEDESC_TIPS = "roledesctips";

	/**
	 * KEY_PICTURE is the model field, and also the close-callback action id and the custom param
	 * of the picture selector dialog.
	 */
	private static final String KEY_PICTURE = "picture";
	private static final String KEY_BACKGROUND = "background";
	private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";

	/**
	 * Read on every call instead of held in a field, because newChat replaces the session and then
	 * re-reads it here. Returns null when nothing has been cached under "chatSessionId".
	 */
	private String getChatSessionId() {
		return this.getPageCache().get("chatSessionId");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// [工具]
		BasedataEdit toolBD = this.getView().getControl(KEY_TOOL);
		toolBD.addBeforeF7SelectListener(this);
		// [GPT提示词(新)]
		BasedataEdit gptPromptBD = this.getView().getControl(KEY_PROMPT);
		gptPromptBD.addBeforeF7SelectListener(this);
		// [GPT流程(新)]
		BasedataEdit gptProcessBD = this.getView().getControl(KEY_PROCESS);
		gptProcessBD.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[] { KEY_SEND_MSG, BTN_ADD_TOOL, BTN_ADD_PROCESS, BTN_ADD_PROMPT,
				BTN_ADD_REPO, KEY_FLEX_PICTURE_CLICK });

		// getControl can return null or a non-clickable control for a key, so each style control
		// is checked with instanceof before a listener is added.
		for (String llmStyle : LLM_STYLE_ARR) {
			Control flex = getControl(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle);
			Control vector = getControl(KEY_LLMSTYLE_VECTOR_PREFIX + llmStyle);
			Control label = getControl(KEY_LLMSTYLE_LABEL_PREFIX + llmStyle);
			if (flex instanceof ISuportClick) {
				((ISuportClick) flex).addClickListener(this);
			}
			if (vector instanceof ISuportClick) {
				((ISuportClick) vector).addClickListener(this);
			}
			if (label instanceof ISuportClick) {
				((ISuportClick) label).addClickListener(this);
			}

		}

	}

	/**
	 * Removing a row changes the agent's skills, so the playground receives the rebuilt agent to
	 * keep chat tests in line with the form.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		initAgentPlayground();
	}

	/**
	 * Fills defaults only for a copied system-type agent. An empty role mode becomes REACT, and an
	 * empty model takes the number of the first service flagged active.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		String type = (String) this.getModel().getValue("type");// 类型
		if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
			String roleMode = (String) this.getModel().getValue(KEY_ROLEMODE);
			if (roleMode == null || roleMode.length() == 0) {
				this.getModel().setValue(KEY_ROLEMODE, RoleModeEnum.REACT.getId());
			}
			String llm = (String) this.getModel().getValue(KEY_LLM);
			// The null test runs first, so llm.length() is never called on null. If no service is
			// active, the model stays empty.
			if (this.getModel().getValue(KEY_LLM) == null || llm.length() == 0) {
				List<Map<String, Object>> serviceList = AiccService.getLlmList();
				for (Map<String, Object> service : serviceList) {
					if (Boolean.TRUE.equals(service.get("active"))) {
						this.getModel().setValue(KEY_LLM, (String) service.get("number"));
						break;
					}
				}
			}
		}
	}

	/**
	 * Moving a row changes skill order, which matters for sequential role modes, so the playground
	 * gets the reordered agent.
	 */
	@Override
	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		initAgentPlayground();
	}

	@Override
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		initAgentPlayground();
	}

	/**
	 * A new agent starts with the common agent's avatar, a light blue header colour and the
	 * default style card highlighted.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue(KEY_PICTURE,
				PictureAvatarService.getPictureByAgentName(SystemAgentEnum.COMMON_AGENT.getAgentName()));
		this.getModel().setValue("bgcolor", "#EAF6FF");
		this.setLlmStyleFocusStatus(DEFAULT_LLM_STYLE);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Stores the AGENT environment in the show parameters so code reading the form's custom
		// params can tell this page apart.
		this.getView().getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.AGENT);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String type = (String) this.getModel().getValue("type");// 类型
		// For any agent that is not system type, role mode and model are marked as required and
		// setDroppable(false) is applied to both.
		if (!StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
			ComboEdit rolemode = this.getControl(KEY_ROLEMODE);
			rolemode.setMustInput(true);
			rolemode.setDroppable(false);

			ComboEdit llm = this.getControl(KEY_LLM);
			llm.setMustInput(true);
			llm.setDroppable(false);
		}

		// The model combo is refilled on every bind, so its items come from GaiFieldTypeInitUtils
		// and not from static metadata.
		List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
		ComboEdit llmComboEdit = this.getView().getControl(KEY_LLM);
		llmComboEdit.setComboItems(comboItems);

		// Runs before initGaiInitConfig, which reads the chat session id from the page cache.
		GaiUtils.newContextInAgentPlayground(this.getView());
		this.initGaiInitConfig();
		this.setControlEnableStatus();
		this.initControlTips();
		// Title, header colour and style highlight depend on the loaded record, so they are set
		// only when a data entity exists.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if (dataEntity != null) {
			// 重置表单标题
			this.resetFormTitle(dataEntity);
			String backgroundColor = dataEntity.getString("bgcolor");
			this.initFlexTitleBgColor(backgroundColor);
			String llmStyle = dataEntity.getString("llmstyle");
			this.setLlmStyleFocusStatus(llmStyle);
		}
	}

	/**
	 * 重置表单标题。“智能体-”+智能体名称
	 * 
	 * @param dataEntity
	 */
	private void resetFormTitle(DynamicObject dataEntity) {
		// Builds the title as "<agent word>-<name>", cutting names longer than 10 characters. For
		// example, a 14-character name keeps its first 10 characters plus "...". With no name
		// value, the title is just the agent word.
		OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
		if (name != null) {
			String nameLocaleValue = name.getLocaleValue();
			String agentStr = ResManager.loadKDString("智能体", "GaiAgentFormPlugin_20", "ai-gai-plugin");
			String title = agentStr;
			if (StringUtils.isNotEmpty(nameLocaleValue)) {
				if (StringUtils.length(nameLocaleValue) > 10) {
					nameLocaleValue = nameLocaleValue.substring(0, 10) + "...";
				}
				title = String.format("%s-%s", agentStr, nameLocaleValue);
			}
			this.getView().setFormTitle(new LocaleString(title));
		}
	}

	/**
	 * Writes localized hint texts into the tip fields. The texts live in the model, so they must
	 * be rewritten after every bind.
	 */
	private void initControlTips() {
		this.getModel().setValue(REMEMBER_COUNT_TIPS, ResManager.loadKDString(
				"在每次请求中用户和系统交互的总历史消息个数。有助于给模型提供对话的上文。例如，设置此数值为10，则包含用户输入消息和系统回复消息共10个。", "GaiAgentFormPlugin_5",
				"ai-gai-plugin"));
		this.getModel().setValue(LLM_TIPS,
				ResManager.loadKDString("为智能体配置语言模型，请从下列选项中选择。", "GaiAgentFormPlugin_6", "ai-gai-plugin"));

		this.getModel().setValue(LLM_STYLE_TIPS,
				ResManager.loadKDString("选择不同的模型风格。", "GaiAgentFormPlugin_7", "ai-gai-plugin"));

		this.getModel().setValue(USEORG_TIPS,
				ResManager.loadKDString("选择业务单元，用于数据隔离。", "GaiAgentFormPlugin_8", "ai-gai-plugin"));
		this.getModel().setValue(APP_TIPS,
				ResManager.loadKDString("选择应用，侧边栏助手的智能体将根据用户打开的应用过滤显示。", "GaiAgentFormPlugin_9", "ai-gai-plugin"));

		this.getModel().setValue(PROLOGUE_TIPS,
				ResManager.loadKDString("填写引导语，侧边栏助手触发该智能体，会将引导语发给用户。", "GaiAgentFormPlugin_10", "ai-gai-plugin"));

		this.getModel().setValue(START_TIPS,
				ResManager.loadKDString("结合智能体的功能，设置几个简洁明了的问题，引导用户使用。", "GaiAgentFormPlugin_11", "ai-gai-plugin"));

		this.getModel().setValue(DESCRIPTION_TIPS,
				ResManager.loadKDString("简洁、清晰地描述其作用。", "GaiAgentFormPlugin_16", "ai-gai-plugin"));

		/* 应用编排 */
		this.getModel().setValue(ADVANCED_CONFIG_TIPS,
				ResManager.loadKDString("标准ReAct：先思考，再行动，交替进行技能的选择与调用。适合于需要动态选择技能的场景。\n"
						+ "顺序执行：按技能定义的先后顺序，逐一执行。适合于确定性的操作程序。", "GaiAgentFormPlugin_18",
						"ai-gai-plugin"));
		this.getModel().setValue(ROLEDESC_TIPS, ResManager.loadKDString(
				"详细描述智能体角色设定、功能，帮助语言模型更好地了解其承担的工作任务。", "GaiAgentFormPlugin_19", "ai-gai-plugin"));
	}

	/**
	 * Sends the playground its initial settings: three false flags, the AGENT environment, the
	 * current session id and whether the current user has agreed to the privacy terms.
	 */
	private void initGaiInitConfig() {
		String chatSessionId = this.getChatSessionId();
		GaiInitConfig gaiInitConfig = new GaiInitConfig(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, SLIDEENV.AGENT,
				chatSessionId);
		gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId()));
		Map<String, Object> resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
		this.playgroundSetData(resultMap);
	}

	/**
	 * A saved record (pk above 0) gets its lock state from the rules below. A new record is forced
	 * to custom type with an empty version.
	 */
	private void setControlEnableStatus() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// The primary key is cast to Long, so the entity's pk must be a long. A zero or null pk
		// counts as new.
		if (dataEntity.getPkValue() != null && (Long) dataEntity.getPkValue() > 0) {
			String agentName = dataEntity.getString("agentname");
			String llmStyle = dataEntity.getString("llmstyle");
			this.setLlmStyleFocusStatus(llmStyle);
			String type = (String) this.getModel().getValue("type");
			String enableStr = (String) this.getModel().getValue("enable");
			boolean enable = StringUtils.equalsIgnoreCase(enableStr, EnableEnum.YES.getKeyStr());
			boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
			// Each step may undo the previous one. For example, a system agent that is not enabled
			// is first fully locked, then EDIT_CONTROL_ARR_2 is unlocked; if it is preset,
			// everything is locked again at the end.
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId()) || enable) {
				this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR);
			}
			// 未启用，且智能体名称为query_entity，可以编辑知识库
			if (!enable && StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
				this.getView().setEnable(Boolean.TRUE, new String[] { KEY_BAR_SAVE });
			}

			// Here "enable" is compared as a string with EnableEnum.YES's key, whereas
			// beforeDoOperation reads the stored flag as a boolean.
			if (!enable) {
				this.getView().setEnable(Boolean.TRUE, EDIT_CONTROL_ARR_2);
			}
			// 系统预置智能体不可编辑
			if (ispreset) {
				this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR);
			}
		} else {
			this.getModel().setValue("type", AgentTypeEnum.CUSTOM.getId());
			this.getModel().setValue("version", null);
		}
	}

	/**
	 * Validates the model field before its value reaches the model. A rejected value is cancelled,
	 * and the control is redrawn from the model so it shows the previous value again.
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String fieldName = e.getKey();

		String type = (String) this.getModel().getValue("type");

		if (KEY_LLM.equals(fieldName)) {
			String languageModel = (String) e.getValue();
			// 内置智能体时，模型为空字符串，则不检查
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
				// For system agents, an empty model is allowed and skips the check. Any other
				// value must be a configured AICC service instance.
				if (languageModel.length() > 0) {
					List<String> instanceList = AiccService.getAiccInstanceList();
					if (!instanceList.contains(languageModel)) {
						this.getView().updateView(fieldName);
						e.setCancel(true);
						this.getView().showConfirm(
								ResManager.loadKDString(
										"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。", "GaiAgentFormPlugin_1",
										"ai-gai-plugin"),
								MessageBoxOptions.OK);
					}
				}
			} else {
				// For every other type there is no empty-value exception, so an empty model is
				// rejected too unless the instance list contains it.
				List<String> instanceList = AiccService.getAiccInstanceList();
				if (!instanceList.contains(languageModel)) {
					this.getView().updateView(fieldName);
					e.setCancel(true);
					this.getView().showConfirm(ResManager.loadKDString(
							"未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。", "GaiAgentFormPlugin_1", "ai-gai-plugin"),
							MessageBoxOptions.OK);
				}
			}
		}
	}

	/**
	 * Handles three fields specially, then always rebuilds the playground agent, so any field
	 * change is reflected in chat tests.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();

		ChangeData[] changeData = e.getChangeSet();
		if (StringUtils.equalsIgnoreCase(name, KEY_PICTURE)) {
			if (changeData[0] != null) {
				String picture = StringUtils.defaultString((String) changeData[0].getNewValue());
				// Takes the file name between the last '/' and the last '.' (or its end), splits it
				// once on '_', and uses the part after the first '_' as the colour. For example,
				// ".../robot_EAF6FF.png" gives "#EAF6FF". A name with no '_', or no picture, keeps
				// the default "#EAF6FF".
				int nameEnd = picture.lastIndexOf('.') > picture.lastIndexOf('/') ? picture.lastIndexOf('.') : picture.length();
				String fileName = picture.substring(picture.lastIndexOf('/') + 1, nameEnd);
				// The limit 2 keeps everything after the first '_' together, so "robot_EAF6FF_x"
				// gives the colour "EAF6FF_x".
				String[] fileNameBgColorArr = fileName.split("_", 2);
				String bgColor = "#EAF6FF";
				if (fileNameBgColorArr.length > 1) {
					bgColor = String.format("#%s", fileNameBgColorArr[1]);
				}
				this.getModel().setValue("bgcolor", bgColor);
			}
		} else if (StringUtils.equalsIgnoreCase(name, "bgcolor")) {
			// A changed header colour is applied to the title bar and the name control straight
			// away.
			if (changeData[0] != null) {
				String bgColor = (String) changeData[0].getNewValue();
				this.initFlexTitleBgColor(bgColor);
			}
		} else if (StringUtils.equalsIgnoreCase(name, "remembercount")) {
			if (changeData[0] != null) {
				BigDecimal value = (BigDecimal) changeData[0].getNewValue();
				// Negative history counts are reset to zero, e.g. -3 becomes 0. Zero and positive
				// values are kept.
				if (value.compareTo(BigDecimal.ZERO) < 0) {
					this.getModel().setValue("remembercount", 0);
				}
			}

		}
		this.initAgentPlayground();
	}

	/**
	 * 初始化表单标题头图标背景色
	 * 
	 * @param bgColor
	 */
	private void initFlexTitleBgColor(String bgColor) {
		// The same "bc" value goes to flextitle and, wrapped under "item", to the "name" control.
		// An empty colour changes neither.
		if (StringUtils.isNotEmpty(bgColor)) {
			HashMap<String, Object> fieldMap = new HashMap<>();
			fieldMap.put("bc", bgColor);
			this.getView().updateControlMetadata(KEY_FLEX_TITLE, fieldMap);
			Map<String, Object> bgMap = new HashMap<>(1);
			bgMap.put("bc", bgColor);
			Map<String, Object> itemMap = new HashMap<>(1);
			itemMap.put("item", bgMap);
			this.getView().updateControlMetadata("name", itemMap);
		}
	}

	/**
	 * Converts the current, possibly unsaved, data entity into an AgentSample and sends it with
	 * the session id as an initAgentPlayground action. The playground therefore always reflects
	 * the form, not the database.
	 */
	private void initAgentPlayground() {
		String chatSessionId = this.getChatSessionId();
		DynamicObject agentDo = this.getModel().getDataEntity(true);
		AgentSample agent = AgentService.trans2AgentSample(agentDo);
		InitAgentPlaygroud initAgentPlayground = new InitAgentPlaygroud();
		initAgentPlayground.setChatSessionId(chatSessionId);
		initAgentPlayground.setAgent(agent);
		// 下发到页面的数据

		Map<String, Object> customData = ResultVoHelper.buildResult(ResultActionType.initAgentPlayground.name(),
				initAgentPlayground);
		this.playgroundSetData(customData);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataEntityProperty property = evt.getProperty();
		String name = property.getName();
		if (StringUtils.isNotEmpty(name)) {
			// The entry key is built from the field name, e.g. field "prompt" reads entry
			// "gai_agent_prompt". Records already chosen in that entry are excluded from the
			// lookup.
			String entityKey = "gai_agent_" + name;
			List<QFilter> qFilters = new ArrayList<>();
			DynamicObject dataEntity = this.getModel().getDataEntity(true);

			DynamicObjectCollection entryDoc = dataEntity.getDynamicObjectCollection(entityKey);
			List<Long> idList = new ArrayList<>(entryDoc.size());
			if (entryDoc != null) {
				for (DynamicObject entryDo : entryDoc) {
					// The property at index 2 of each entry row is read as the chosen skill
					// record. getEntryNotNullRowCount, getSelectedIdArr and refreshAgentEditData
					// use the same index.
					DynamicObject skillDo = entryDo.getDynamicObject(2);
					if (skillDo != null) {
						idList.add((Long) skillDo.getPkValue());
					}
				}
				qFilters.add(new QFilter("id", "not in", idList));
			}
			DynamicObject useOrgDo = (DynamicObject) this.getModel().getValue(KEY_USEORG);
			// Filters reach the lookup list only when a use org is set. Without one, the list
			// opens unfiltered, including already-chosen records.
			if (useOrgDo != null) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.setShowApproved(false);
				qFilters.add(new QFilter(KEY_USEORG, "=", useOrgDo.getPkValue()));
				listShowParameter.getListFilterParameter().setQFilters(qFilters);
			}
		}
	}

	/**
	 * Guards Save. If several checks fail, each one shows its own notification, and any one of
	 * them cancels the operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Save) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			if (dataEntity.getPkValue() != null && (Long) dataEntity.getPkValue() > 0) {
				// Reloads the stored record, so the enabled check uses the saved state and not the
				// editable form value.
				dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
						GaiFormIdEnum.GAI_AGENT.getId());
				if (dataEntity.getBoolean("enable")) {
					this.getView().showTipNotification(ResManager.loadKDString("数据已启用，不允许编辑", "GaiAgentFormPlugin_4",
							"ai-gai-plugin"));
					args.setCancel(true);
				}
				// 知识库下载与检索工具智能体，必须至少添加一个知识库
				String agentName = dataEntity.getString("agentname");
				// The agent name comes from the stored record, but the repository count comes from
				// the form's current entry, so rows added since the last save count.
				if (StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
					String entryKey = "gai_agent_repo";
					DynamicObjectCollection repoDoc = this.getModel().getEntryEntity(entryKey);
					if (repoDoc == null || repoDoc.size() == 0) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请至少添加一个知识库。", "GaiAgentFormPlugin_17", "ai-gai-plugin"));
						args.setCancel(true);
					}
				}
			}
			// 限制工具集总数不超过10个
			if (this.getToolsCount() > TOOL_MAX_COUNT) {
				// This check also runs for records never saved. For example, 6 tools, 3 prompts
				// and 2 processes give 11, which cancels the save.
				this.getView().showTipNotification(
						ResManager.loadKDString(String.format("工具集中配置的工具和GPT提示总数不允许超过%s个", TOOL_MAX_COUNT),
								"GaiAgentFormPlugin_2", "ai-gai-plugin"));
				args.setCancel(true);
			}
		}
	}

	/**
	 * Sums filled rows of the three entries counted by TOOL_MAX_COUNT. Repository rows are not
	 * included.
	 */
	private int getToolsCount() {
		int toolCount = this.getEntryNotNullRowCount("gai_agent_tool");
		int promptCount = this.getEntryNotNullRowCount("gai_agent_prompt");
		int processCount = this.getEntryNotNullRowCount("gai_agent_process");
		return toolCount + promptCount + processCount;
	}

	/**
	 * Counts only rows whose skill cell (index 2) is set, so blank rows added by hand do not
	 * count. A missing entry gives 0.
	 */
	private int getEntryNotNullRowCount(String entryKey) {
		int count = 0;
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection doc = dataEntity.getDynamicObjectCollection(entryKey);
		if (doc != null) {
			for (DynamicObject entryDo : doc) {
				DynamicObject skillDo = entryDo.getDynamicObject(2);
				if (skillDo != null) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * After a save, custom agents get derived fields written and saved a second time. Then the
	 * lock state and the playground are refreshed.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		Object source = args.getSource();

		if (source instanceof Save) {
			DynamicObject agentDo = this.getModel().getDataEntity(true);
			String type = (String) this.getModel().getValue("type");
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.CUSTOM.getId())) {// 自定义智能体
				String number = agentDo.getString("number");
				// For custom agents, the internal agent name always mirrors the number, e.g.
				// number "sales_helper" gives agentname "sales_helper".
				agentDo.set("agentname", number);

				String llm = agentDo.getString("llm");
				// Looks up the display name of the chosen model by number. If no service matches,
				// llmname keeps its old value.
				List<Map<String, Object>> serviceList = AiccService.getLlmList();
				for (Map<String, Object> service : serviceList) {
					if (llm.equals(service.get("number"))) {
						agentDo.set("llmname", (String) service.get("name"));
						break;
					}
				}

				RequestContext rc = RequestContext.get();
				// 保存
				SaveServiceHelper.save(new DynamicObject[] { agentDo });
				// Runs the base data add-new handler for the saved agent with the request's
				// current org id.
				long orgId = rc.getOrgId();
				BaseDataServiceHelper.baseDataAddnewHandler(agentDo, orgId);
				// Sets agentname on the model too, so the form shows the value that was just
				// saved.
				this.getModel().setValue("agentname", number);
			}
			// 如果已启用，刷新控件可编辑状态
			if(agentDo.getBoolean("enable")) {
				this.setControlEnableStatus();
			}
			// 重新下发数据
			this.initAgentPlayground();
		} else if (source instanceof StatusConvert) {
			String type = (String) this.getModel().getValue("type");
			String agentName = (String) this.getModel().getValue("agentname");
			// Defaults to not enabled, so disable and every other status operation follow the
			// editable path below.
			Boolean enable = Boolean.FALSE;
			// Later setEnable calls override earlier ones, so all edit controls are first unlocked
			// and then locked again as the new state requires. The state comes from the operation
			// type: only "enable" counts as enabled, and any other status operation leaves the
			// form editable, except a preset agent's.
			this.getView().setEnable(Boolean.TRUE, EDIT_CONTROL_ARR);
			// The operation type name decides the state, not the record's stored enable flag.
			if (StringUtils.equalsIgnoreCase(((StatusConvert) source).getType(), "enable")) {
				enable = Boolean.TRUE;
			}
			// The same ordering rules as in setControlEnableStatus, applied to the state after the
			// status operation.
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId()) || enable) {
				this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR);
			}
			// 未启用，且智能体名称为query_entity，可以编辑知识库
			if (!enable && StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
				this.getView().setEnable(Boolean.TRUE, new String[] { KEY_BAR_SAVE });
			}

			if (!enable) {
				this.getView().setEnable(Boolean.TRUE, EDIT_CONTROL_ARR_2);
			}
			// 系统预置智能体不可编辑
			if ((Boolean) this.getModel().getValue("ispreset")) {
				this.getView().setEnable(Boolean.FALSE, EDIT_CONTROL_ARR);
			}
			// 刷新模型编辑数据
			this.refreshAgentEditData();
		}

	}

	/**
	 * Only style cards and the picture area act here. Other registered buttons (sendmsg, btnadd*)
	 * reach this method with no branch matching them.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.startsWithIgnoreCase(key, KEY_LLMSTYLE_PREFIX)) {
			// Takes the style from the control key, e.g. "llmstylelabel_precision" gives
			// "precision".
			String llmStyleValue = key.split("_", 2)[1];
			this.setLlmStyleFocusStatus(llmStyleValue);
		} else if (StringUtils.startsWithIgnoreCase(key, KEY_FLEX_PICTURE_CLICK)) {
			this.showPictureSelector();
		}
	}

	/**
	 * 设置模型风格卡片选中状态，高亮显示
	 * 
	 * @param llmStyleValue
	 */
	private void setLlmStyleFocusStatus(String llmStyleValue) {
		// Styles are compared ignoring case, so the upper-case value stored in the llmstyle field
		// still matches a card name.
		if (StringUtils.isEmpty(llmStyleValue)) {
			llmStyleValue = DEFAULT_LLM_STYLE;
		}

		for (String llmStyle : LLM_STYLE_ARR) {
			Map<String, Object> fieldMap = new HashMap<>();
			Map<String, Object> borderMap = new HashMap<>();
			if (!StringUtils.equalsIgnoreCase(llmStyleValue, llmStyle)) {
				// Writes the chosen style in upper case to the llmstyle field, e.g. "balance"
				// becomes "BALANCE". It is written once for each card that does not match.
				this.getModel().setValue(KEY_LLMSTYLE_PREFIX, llmStyleValue.toUpperCase());
				Map<String, Map<String, String>> sideMap = getBorderMap(DEFAULT_BORDER_COLOR);
				borderMap.put("s", sideMap);
			} else {
				// The selected card gets a white background and a border in the user's theme
				// colour. Unselected cards get only the default grey border.
				fieldMap.put("bc", ENABLE_COLOR);
				Map<String, Map<String, String>> sideMap = getBorderMap(getThemeColor());
				borderMap.put("s", sideMap);
			}
			// Sends the fill map and the border map in separate calls to the flex. The vector and
			// label receive the fill map only.
			this.getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle, fieldMap);
			this.getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle, borderMap);
			this.getView().updateControlMetadata(KEY_LLMSTYLE_VECTOR_PREFIX + llmStyle, fieldMap);
			this.getView().updateControlMetadata(KEY_LLMSTYLE_LABEL_PREFIX + llmStyle, fieldMap);
		}
	}

	/**
	 * 边框样式
	 * 
	 * @param color
	 * @return
	 */
	private Map<String, Map<String, String>> getBorderMap(String color) {
		// Builds {"b": {r, l, t, b}}, with each side set to "1px_solid_" + colour, e.g.
		// "1px_solid_#d9d9d9". The caller places it under "s".
		Map<String, String> sideStyleMap = new HashMap<>();
		sideStyleMap.put("r", "1px_solid_" + color);
		sideStyleMap.put("l", "1px_solid_" + color);
		sideStyleMap.put("t", "1px_solid_" + color);
		sideStyleMap.put("b", "1px_solid_" + color);
		Map<String, Map<String, String>> sideMap = new HashMap<>();
		sideMap.put("b", sideStyleMap);
		return sideMap;
	}

	// 显示列表F7，导入技能
	private void showSkillF7(String skillType) {
		// 已添加的单据行
		Object[] selectedIdArr = this.getSelectedIdArr(skillType);
		// 设置列表显示参数
		ListShowParameter lsp = new ListShowParameter();
		// Opens the skill's form as a modal list lookup, preselecting the records already in the
		// entry.
		String billFormId = this.getBillFormId(skillType);
		// Approved-only display is turned on for tools, prompts and repositories, and turned off
		// again for processes.
		lsp.setShowApproved(true);
		// 流程单不过滤使用单元，返回完整列表
		if (StringUtils.equalsIgnoreCase(skillType, KEY_PROCESS)) {
			// Processes get no filters, so the lookup returns the full list.
			lsp.setShowApproved(false);
		} else {
			List<QFilter> qFilters = new ArrayList<>(0);
			DynamicObject useOrgDo = (DynamicObject) this.getModel().getValue(KEY_USEORG);
			// The org filter and the enabled filter apply only when a use org is set.
			if (useOrgDo != null) {
				qFilters.add(new QFilter(KEY_USEORG, "=", useOrgDo.getPkValue()));
				qFilters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
			}
			// 知识库，只能选择知识库类型的
			if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
				// Repositories must be audited and of the QA type, whatever the use org is.
				qFilters.add(new QFilter("status", "=", Constant.BillStatus.AUDIT.getStatus()));// 只选择已审核数据
				qFilters.add(new QFilter("type", "=", RepoTypeEnum.QA.getId()));// 只能选择知识库类型的
			}
			if (qFilters != null && qFilters.size() > 0) {
				lsp.getListFilterParameter().setQFilters(qFilters);
			}
		}
		lsp.setSelectedRows(selectedIdArr);
		lsp.setBillFormId(billFormId);
		lsp.setFormId("bos_listf7");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setShowTitle(false);
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("700");
		inlineStyleCss.setWidth("1200");
		lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		lsp.setLookUp(true);
		// The skill type is the action id, and closedCallBack treats it as the entry suffix when
		// writing the selection back.
		lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), skillType));
		this.getView().showForm(lsp);
	}

	/**
	 * 获取当前的用户设置的主题颜色
	 * 
	 * @return
	 */
	private String getThemeColor() {
		// Reads the "color" entry of the current user's theme.
		Map<String, Object> map = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
		return (String) map.get("color");
	}

	/**
	 * Builds the agent_edit payload from the current data entity: tool, process, prompt and repo
	 * sections plus edit flags. It is called after every entry rewrite, status change and
	 * agent_edit event.
	 */
	private void refreshAgentEditData() {
		String agentTypeId = (String) this.getModel().getValue("type");// 类型
		// Marks role mode and model as required again for non-system agents, as afterBindData
		// does.
		if (!StringUtils.equalsIgnoreCase(agentTypeId, AgentTypeEnum.SYSTEM.getId())) {
			ComboEdit rolemode = this.getControl(KEY_ROLEMODE);
			rolemode.setMustInput(true);
			rolemode.setDroppable(false);

			ComboEdit llm = this.getControl(KEY_LLM);
			llm.setMustInput(true);
			llm.setDroppable(false);
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		boolean enable = dataEntity.getBoolean("enable");
		String agentName = dataEntity.getString("agentname");
		String agentType = dataEntity.getString("type");
		DynamicObjectCollection toolDoc = dataEntity.getDynamicObjectCollection("gai_agent_tool");
		DynamicObjectCollection promptDoc = dataEntity.getDynamicObjectCollection("gai_agent_prompt");
		DynamicObjectCollection repoDoc = dataEntity.getDynamicObjectCollection("gai_agent_repo");

		// The payload has "tool", "process", "prompt", "repo", "skillTitle", "memoryTitle",
		// "editable" and "config". Each filled section has "title", "description" and "list".
		JSONObject dataJo = new JSONObject();

		JSONObject toolJo = new JSONObject();
		// Tool items carry the tool type and its display name, taken from ToolConstant.ToolType.
		if (toolDoc != null) {
			toolJo.put("title", "插件");
			toolJo.put("description",
					ResManager.loadKDString("调用外部OpenAPI工具，扩展智能体的能力和使用场景。", "GaiAgentFormPlugin_12", "ai-gai-plugin"));
			// Rows with an empty skill cell are skipped, so a list can be shorter than its entry.
			List<AgentSkill> agentSkillList = new ArrayList<>(toolDoc.size());
			if (toolDoc != null) {
				for (int i = 0; i < toolDoc.size(); i++) {
					DynamicObject selectedDo = toolDoc.get(i);
					DynamicObject toolDo = selectedDo.getDynamicObject(2);
					if (toolDo != null) {
						String type = toolDo.getString("tool_type");
						String typeName = ToolConstant.ToolType.getName(type);
						AgentSkill agentSkill = new AgentSkill(toolDo.getPkValue() + "", toolDo.getString("name"),
								toolDo.getString("number"), toolDo.getString("description"), type, typeName);
						agentSkillList.add(agentSkill);
					}
				}
			}
			toolJo.put("list", agentSkillList);
		}
		dataJo.put("tool", toolJo);

		// The process section is always sent as an empty object.
		JSONObject flowJo = new JSONObject();
		dataJo.put("process", flowJo);

		JSONObject promptJo = new JSONObject();
		if (promptDoc != null) {
			promptJo.put("title", "提示词");
			promptJo.put("description",
					ResManager.loadKDString("选择已配置的提示词。", "GaiAgentFormPlugin_14", "ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(promptDoc.size());
			if (promptDoc != null) {
				for (int i = 0; i < promptDoc.size(); i++) {
					DynamicObject selectedDo = promptDoc.get(i);
					DynamicObject promptDo = selectedDo.getDynamicObject(2);
					if (promptDo != null) {
						// Prompt items use the four-argument AgentSkill form, with "desc" as the
						// description.
						AgentSkill skill = new AgentSkill(promptDo.getPkValue() + "", promptDo.getString("name"),
								promptDo.getString("number"), promptDo.getString("desc"));
						agentSkillList.add(skill);
					}
				}
			}
			promptJo.put("list", agentSkillList);
		}
		dataJo.put("prompt", promptJo);

		JSONObject knowledgeJo = new JSONObject();
		if (repoDoc != null) {
			knowledgeJo.put("title", "知识库");
			knowledgeJo.put("description",
					ResManager.loadKDString("选择可用的知识库作为上下文。", "GaiAgentFormPlugin_15", "ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(repoDoc.size());
			if (repoDoc != null) {
				for (int i = 0; i < repoDoc.size(); i++) {
					DynamicObject selectedDo = repoDoc.get(i);
					DynamicObject repoDo = selectedDo.getDynamicObject(2);
					if (repoDo != null) {
						String type = repoDo.getString("type");
						String typeName = RepoTypeEnum.getName(type);
						// Repository items also carry the type name from RepoTypeEnum and the
						// record's file_total count.
						AgentSkill skill = new AgentSkill(repoDo.getPkValue() + "", repoDo.getString("name"),
								repoDo.getString("number"), repoDo.getString("desc"), type, typeName,
								repoDo.getInt("file_total"));
						agentSkillList.add(skill);
					}
				}
			}
			knowledgeJo.put("list", agentSkillList);
		}
		dataJo.put("skillTitle", "技能");
		dataJo.put("memoryTitle", "记忆");
		// 是否可编辑
		boolean editable = true;
		// Enabled or system-type agents are read-only in agent_edit.
		if (enable || StringUtils.equalsIgnoreCase(agentType, AgentTypeEnum.SYSTEM.getId())) {
			editable = false;
		}
		dataJo.put(KEY_EDITABLE, editable);
		// 其他配置
		JSONObject configJo = new JSONObject();

		// 未启用，且智能体名称为query_entity，可以编辑知识库
		boolean repoEditable = editable;
		// A non-enabled query_entity agent keeps repositories editable even when editable is
		// false. For example, a system, not-enabled query_entity agent gives editable false and
		// repoEditable true.
		if (!enable && StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
			repoEditable = true;
		}

		configJo.put(KEY_REPO_EDITABLE, repoEditable);
		dataJo.put("config", configJo);

		dataJo.put(KEY_REPO, knowledgeJo);

		// Sends the payload as an agentEdit action to the agent_edit control.
		Map<String, Object> customData = ResultVoHelper.buildResult(ResultActionType.agentEdit.name(), dataJo);
		this.agentEditSetData(customData);
	}

	/**
	 * 获取当前Agent编辑界面中，工具，提示，知识库的ID集合
	 * 
	 * @param skillType 技能类型，取值：tool,prompt,repo
	 * @return
	 */
	private Object[] getSelectedIdArr(String skillType) {
		// Returns one slot per entry row, with null for a row without a skill. For example, three
		// rows with an empty middle row give [id1, null, id3]. An unknown type gives an empty
		// array.
		Object[] pkArr = new Object[0];
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection selectedDoc = null;
		if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_tool");
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_prompt");
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_repo");
		}

		if (selectedDoc != null) {
			pkArr = new Object[selectedDoc.size()];
			for (int i = 0; i < selectedDoc.size(); i++) {
				DynamicObject skillDo = selectedDoc.get(i).getDynamicObject(2);
				if (skillDo != null) {
					pkArr[i] = skillDo.getPkValue();
				}
			}
		}
		return pkArr;
	}

	/**
	 * 获取技能界面标识，默认为工具界面
	 * 
	 * @param skillType
	 * @return
	 */
	private String getBillFormId(String skillType) {
		// Tool's form id is the default, so any type other than prompt or repo opens the tool
		// form.
		String billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
			billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) {
			billFormId = GaiFormIdEnum.GAI_PROMPT.getId();
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
			billFormId = GaiFormIdEnum.GAI_REPO_INFO.getId();
		}
		return billFormId;
	}

	/**
	 * 显示头图标选择器
	 */
	private void showPictureSelector() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
		// Passes the current picture so the dialog can show it as preselected. The result returns
		// through closedCallBack with the action id "picture".
		fsp.setCustomParam(KEY_PICTURE, this.getModel().getValue(KEY_PICTURE));

		fsp.setCloseCallBack(new CloseCallBack(this, KEY_PICTURE));
		this.getView().showForm(fsp);
	}

	/**
	 * Dispatches on the action id: picture dialog, privacy agreement, or a skill type from a list
	 * F7.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		// 化身选择页面关闭回调，设置头图标字段值
		if (StringUtils.equalsIgnoreCase(KEY_PICTURE, actionId)) {
			// The picture dialog returns a JSON object with picture and background. Setting
			// picture first fires propertyChanged, which derives a colour that the next line then
			// overwrites.
			JSONObject dataJo = (JSONObject) returnData;
			if (dataJo != null) {
				String picture = dataJo.getString(KEY_PICTURE);
				String background = dataJo.getString(KEY_BACKGROUND);
				// Prefixes "#" to a non-empty background, e.g. "EAF6FF" gives "#EAF6FF". An empty
				// or null background is written unchanged.
				if (StringUtils.isNotEmpty(background)) {
					background = String.format("#%s", background);
				}
				this.getModel().setValue(KEY_PICTURE, picture);
				this.getModel().setValue("bgcolor", background);
			}
		} else if ("agreementClose".equals(actionId)) {
			// Clears the flag that stops showAgreement from opening a second dialog, so the
			// agreement can be shown again later.
			this.getView().getPageCache().remove("showAgreement");
			CustomControl customControl = this.getControl("gpt_gai");
			// A dialog closed without a choice sends nothing to the playground.
			if (returnData == null) {
				return;
			}
			String chatSessionId = this.getChatSessionId();
			GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
			// Only "userAgree" and "userDisagree" set the flag. Any other value sends the config
			// without calling setUserAgree.
			if ("userAgree".equals(returnData)) {
				gaiInitConfig.setUserAgree(true);
			} else if ("userDisagree".equals(returnData)) {
				gaiInitConfig.setUserAgree(false);
			}
			Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
			log.info("agreementClose resultMap:{}", JSONObject.toJSONString(resultMap));
			customControl.setData(resultMap);
		}
		// 列表F7回调数据为选中行集合，更新编辑窗口视图
		else if (returnData instanceof ListSelectedRowCollection) {
			// 动作ID为技能类型：tool、prompt、repo
			String skillType = actionId;
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
			// An empty selection leaves the entry as it is.
			if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
				// Keeps the ids in the order of the selection, which skillEntrySetData then keeps
				// in the entry rows.
				Object[] idArr = new Object[listSelectedRowCollection.size()];
				for (int i = 0; i < listSelectedRowCollection.size(); i++) {
					ListSelectedRow listSelectedRow = listSelectedRowCollection.get(i);
					idArr[i] = listSelectedRow.getPrimaryKeyValue();
				}
				// 向单据体写入数据
				this.skillEntrySetData(skillType, idArr);
				// 限制工具集总数不超过10个
				if (getToolsCount() > TOOL_MAX_COUNT) {
					// Shows a warning only. The over-limit rows stay until a Save is attempted,
					// and beforeDoOperation then cancels it.
					this.getView().showTipNotification(ResManager.loadKDString(
							String.format("工具集中配置的工具和GPT提示总数不允许超过%s个", TOOL_MAX_COUNT), "GaiAgentFormPlugin_2",
							"ai-gai-plugin"));
				}
			}
		}
	}

	/**
	 * 向指定的单据体写入数据
	 * 
	 * @param skillType
	 * @param idArr
	 */
	private void skillEntrySetData(String skillType, Object[] idArr) {
		// The entry key comes from the skill type, e.g. "repo" gives "gai_agent_repo". The field
		// inside each row has the same name as the type.
		String entryKey = "gai_agent_" + skillType;
		// 删除所有的单据体行
		this.getModel().deleteEntryData(entryKey);
		if (idArr != null && idArr.length > 0) {
			String billFormId = this.getBillFormId(skillType);
			// Loads the records by id, using the dynamic type of a new record of the skill's form.
			DynamicObject[] doArr = BusinessDataServiceHelper.load(idArr,
					BusinessDataServiceHelper.newDynamicObject(billFormId).getDynamicObjectType());
			if (doArr != null && doArr.length > 0) {
				// 保证单据体写入顺序保持不变
				DynamicObject[] orderedDoArr = new DynamicObject[doArr.length];
				// Puts each loaded record back at the position of its id in idArr, because the
				// load does not promise to return records in request order. For example, with
				// idArr [7, 3] and doArr [3, 7], orderedDoArr becomes [7, 3]. Ids are compared as strings,
				// and an id with no loaded record leaves its slot null.
				for (int i = 0; i < doArr.length; i++) {
					for (int j = 0; j < idArr.length; j++) {
						if (doArr[i].getString("id").equals(idArr[j].toString())) {
							orderedDoArr[j] = doArr[i];
						}
					}
				}
				// 批量新增单据体行
				this.getModel().batchCreateNewEntryRow(entryKey, orderedDoArr.length);
				// Row i gets orderedDoArr[i]. The field key is the skill type itself (tool, prompt or
				// repo), matching the entry "gai_agent_" + skillType.
				for (int i = 0; i < orderedDoArr.length; i++) {
					DynamicObject skillDo = orderedDoArr[i];
					this.getModel().setValue(skillType, skillDo, i);
				}
			}
		}
		// Always refreshes agent_edit, including when nothing was loaded.
		this.refreshAgentEditData();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the data-change check, so closing the form with unsaved edits asks nothing.
		e.setCheckDataChange(false);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String controlKey = e.getKey();
		String eventName = e.getEventName();
		String args = e.getEventArgs();
		// Playground events are mapped to RequestActionType with valueOf, so an event name not in
		// that enum throws IllegalArgumentException before the switch runs.
		if ("gpt_gai".equals(controlKey)) {
			String chatSessionId = this.getChatSessionId();
			// The context is looked up once by session id and shared by chat, saveFile and the
			// other cases.
			Context context = FlowCacheData.getContext(chatSessionId);
			RequestActionType requestActionType = RequestActionType.valueOf(eventName);
			JSONObject requestData = JSON.parseObject(args);
			switch (requestActionType) {
			case saveFile: {
				FileMetadata fileMetadata = JSONObject.parseObject(args, FileMetadata.class);
				this.saveFile(fileMetadata);
				break;
			}
			case chat: {
				// A missing skillId defaults to StrUtils.longAsString(0L) and is parsed as a long.
				// A non-numeric value throws NumberFormatException.
				long skillId = Long
						.parseLong(requestData.getOrDefault("skillId", StrUtils.longAsString(0L)).toString());
				
				// The chat skill is marked as an AGENT type picked by the USER.
				Skill skill = new Skill();
				skill.setId(String.valueOf(skillId));
				skill.setType(Skill.Type.AGENT);
				skill.setSkillSrc(SkillSrcEnum.USER);
				// 更新根页面和聊天页面id
				GaiUtils.refreshBizPageId(context, this.getView());
				// The updated context is put back into FlowCacheData under its own session id, so
				// later requests in this session see the current skill and page ids.
				context.setCurrentSkill(skill);// 选择的技能
				// 维护到缓存中
				FlowCacheData.putContext(context.getChatSessionId(), context);

				// A missing input becomes "". The user message is stored first, and the chat then
				// runs against the unsaved data entity, so the playground tests the form as it is
				// edited.
				String input = (String) requestData.getOrDefault("input", "");
				// 数据入库
				Message userMessage = MessageService.insertMessage(chatSessionId, input, null, skill,
						ChatMessageTypeEnum.USER, EnableEnum.NO);
				// 获取编辑态的智能体
				DynamicObject editAgentDo = this.getModel().getDataEntity(true);
				// 对话
				ChatService.startAgentChat(context, userMessage, editAgentDo);
				break;
			}
			case initAgentPlayground: {
				this.initAgentPlayground();
				break;
			}
			case initial: {
				this.initGaiInitConfig();
				break;
			}
			case queryTraceLogs: {
				// 调用链追踪
				long runId = Long.parseLong(requestData.getString("runId"));
				// runId must be numeric. The trace logs are sent back to the playground as a
				// queryTraceLogs action.
				JSONObject traceLogs = MonitorServiceHelper.queryTraceLogs(runId);
				Map<String, Object> queryTraceLogs = ResultVoHelper.buildResult(ResultActionType.queryTraceLogs.name(),
						traceLogs);
				this.playgroundSetData(queryTraceLogs);
				break;
			}
			case showForm: {
				// The event arguments are read as a FormAnnotation, and AnnotationService opens
				// the matching form from this view.
				FormAnnotation formAnnotation = JSONObject.parseObject(args, FormAnnotation.class);
				AnnotationService.showFormByAnnotation(this.getView(), formAnnotation);
				break;
			}
			case showNotification: {
				this.showNotification(requestData);
				break;
			}
			case showAgreement: {
				this.showAgreement();
				break;
			}
			case agentCancel: {
				long runId = Long.parseLong(requestData.getString("runId"));
				// Cancels the agent run with the given run id in this session.
				ChatService.agentCancel(chatSessionId, runId);
				break;
			}
			case newChat: {
				// 新建会话上下文
				GaiUtils.newContextInSlide(this.getView(), null);
				// Re-read after newContextInSlide, and the new id is sent back to the playground.
				chatSessionId = this.getChatSessionId();
				JSONObject dataJo = new JSONObject();
				dataJo.put("id", chatSessionId);
				Map<String, Object> resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo);
				this.playgroundSetData(resultMap);
				break;
			}
			default:
				break;
			}
		} else if (CUSTOM_CONTROL_AGENT_EDIT.equalsIgnoreCase(controlKey)) {
			// addSkill and delSkill return early because their own paths end in
			// refreshAgentEditData. Unknown events return without a refresh.
			JSONObject requestData = JSON.parseObject(args);
			switch (eventName) {
			case CUSTOM_EVENT_ADD_SKILL:
				String skillType = requestData.getString("skillType");
				this.showSkillF7(skillType);
				return;
			case CUSTOM_EVENT_DEL_SKILL:
				skillType = requestData.getString("skillType");
				String skillIds = requestData.getString("skillIds");
				// Splits the comma list of ids, e.g. "11,22" gives ["11","22"]. commons-lang split
				// drops empty tokens.
				List<String> skillIdList = Arrays.asList(StringUtils.split(skillIds, ","));
				this.delSkill(skillType, skillIdList);
				return;
			case CUSTOM_EVENT_VIEW_SKILL:
				skillType = requestData.getString("skillType");
				String skillId = requestData.getString("skillId");
				String billFormId = this.getBillFormId(skillType);
				ShowBillAction showBillAction = new ShowBillAction(billFormId, ShowType.MainNewTabPage, skillId,
						OperationStatus.VIEW);
				// Opens the skill record in a new main tab in view mode. With no break, viewSkill
				// continues into the agentEdit case and also reaches the refresh below.
				showBillAction.operate(this.getView());
			case CUSTOM_EVENT_AGENT_EDIT:
				break;
			default:
				return;
			}
			this.refreshAgentEditData();
		}

	}

	/**
	 * 删除技能
	 * 
	 * @param skillType   技能类型tool,prompt,repo
	 * @param skillIdList 技能Id列表
	 */
	private void delSkill(String skillType, List<String> skillIdList) {
		// Removes the listed ids from one skill entry by rewriting the entry with the ids that
		// remain.
		String entryKey = "gai_agent_" + skillType;
		// Reads the current ids before the entry is cleared, because the clear would otherwise
		// lose them.
		Object[] selectedIdArr = this.getSelectedIdArr(skillType);
		// 删除所有的单据体行
		this.getModel().deleteEntryData(entryKey);
		List<Long> pkIdList = new ArrayList<>(selectedIdArr.length);
		if (selectedIdArr != null) {
			for (Object id : selectedIdArr) {
				// Ids are compared as strings, and null slots from empty rows are dropped. For
				// example, current [11, 22, 33] with removal "22" keeps [11, 33].
				if (id != null && skillIdList != null && !skillIdList.contains(String.valueOf(id))) {
					pkIdList.add((Long) id);
				}
			}
		}

		// The kept ids keep their original order, so the rewritten entry keeps the row order it
		// had.
		this.skillEntrySetData(skillType, pkIdList.toArray());
	}

	/**
	 * 显示用户协议，隐私政策
	 */
	private void showAgreement() {
		// A flag in the page cache keeps a second agreement dialog from opening while one is
		// already shown. The "agreementClose" callback clears it.
		String pageId = this.getView().getPageCache().get("showAgreement");
		if (kd.bos.util.StringUtils.isNotEmpty(pageId)) {
			return;
		}
		this.getView().getPageCache().put("showAgreement", "true");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("gai_privacy_agreement");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// The close callback action "agreementClose" routes the user's choice back to
		// closedCallBack.
		fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
		fsp.setCustomParam("agreementType", "userAgreement");
		this.getView().showForm(fsp);
	}

	/**
	 * 显示提示信息
	 * 
	 * @param requestData
	 */
	private void showNotification(JSONObject requestData) {
		// The method defaults to the tip style and the duration defaults to 3500. The duration is
		// cast from the JSON value to int.
		String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
		int duration = (int) requestData.getOrDefault("duration", 3500);
		String msg = requestData.getString("msg");
		if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
			this.getView().showTipNotification(msg, duration);
		} else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
			this.getView().showSuccessNotification(msg, duration);
		} else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
			// The error style ignores the duration. A method that matches none of the three shows
			// nothing.
			this.getView().showErrorNotification(msg);
		}
	}

	private void saveFile(FileMetadata fileMetadata) {
		// 用户手动上传的文件用途为user
		fileMetadata.setPurpose(PurposeEnum.USER.getId());
		// 上传文件不能超过10M
		if (fileMetadata.getFileSize() > 10485760L) {
			// 10485760 bytes is 10 × 1024 × 1024. A file of exactly that size is accepted, and one
			// byte more is rejected.
			this.getView().showTipNotification(
					ResManager.loadKDString("文件大小不允许超过10M。", "GaiAgentFormPlugin_3", "ai-gai-plugin"));
			return;
		}
		String chatSessionId = this.getChatSessionId();
		Context context = FlowCacheData.getContext(chatSessionId);
		// The metadata id is set to the chat session id, tying the upload to this session.
		fileMetadata.setId(chatSessionId);
		// 保存文件服务
		FileInfo fileInfo = new FileInfo();
		fileInfo.setName(fileMetadata.getName());
		fileInfo.setFileSize(fileMetadata.getFileSize());
		fileInfo.setFileType(fileMetadata.getFileType());
		fileInfo.setFileUrl(fileMetadata.getFileUrl());
		// FileService.save returns the stored record. Its id, URL and preview URL are copied back
		// into the metadata.
		fileInfo = FileService.save(fileInfo);
		fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
		fileMetadata.setFileUrl(fileInfo.getFileUrl());
		fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());

		// The result goes through WebSocketService to the context's assistant and root pages, not
		// through the gpt_gai control.
		WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(),
				context.getGlobalSessionId(), ResultActionType.saveFileResult.name(), fileMetadata);

	}

	/**
	 * 设置agent_playground自定义控件的data
	 * 
	 * @param customData
	 */
	private void playgroundSetData(Map<String, Object> customData) {
		// Every playground message goes through here, so all of them reach the "gpt_gai" custom
		// control.
		CustomControl customControl = this.getControl("gpt_gai");
		customControl.setData(customData);
	}

	/**
	 * 设置agent_edit自定义控件的data
	 * 
	 * @param customData
	 */
	private void agentEditSetData(Map<String, Object> customData) {
		// Every skill editor message goes through here, so all of them reach the "agent_edit"
		// custom control.
		CustomControl customControl = this.getControl(CUSTOM_CONTROL_AGENT_EDIT);
		customControl.setData(customData);
	}
}
