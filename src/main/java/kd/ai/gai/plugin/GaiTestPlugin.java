/*
 * A test form for GAI diagnostics, where each toolbar click runs one check. The checks read or
 * drop the Milvus collection used by the AZURE_EMBEDDING_ADA_002 executor, open an embedded form,
 * call a language model synchronously, time an embedding call, run an embedding search limited to
 * one repository, and call sideBarInit remotely. registerListener has to attach the plugin to the
 * toolbar before itemClick sees any clicks. afterBindData fills the model combo that the bt_llm
 * branch reads. Every branch writes into one local result string, which is then stored in
 * text_result and shown as a notification.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DropCollectionParam;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * GAI 功能测试插件（模型调用、embedding、milvus 及侧边栏初始化）<br>
 */
public class GaiTestPlugin extends AbstractFormPlugin {
	/**
	 * Key of the toolbar control that registerListener looks up, so the form must contain a
	 * control with this key.
	 */
	private static final String toolbarName = "toolbar";
	private static final String bt_llm = "bt_llm";

	private static final String button_embedding = "button_embedding";

	private static final String button_embedding_search = "button_embedding_search";
	private static final String button_sync_micro = "button_sync_micro";
	private static final String embedding_input = "embedding_input";
	private static final String gaiconfig = "textgaiconfig";
	private static final String rootpageid = "rootpageid";
	private static final String bigIntRepoId = "bigint_repoid";
	private static final String text_system = "system";
	private static final String userinput = "userinput";
	private static final String embedding_search_input = "embedding_search_input";
	private static final String textResult = "text_result";
	/**
	 * Prepended to the text of the bt_llm result only.
	 */
	private static final String version = "2023.10.16";

	@Override
	public void registerListener(EventObject e) {
		// 注册工具栏点击监听
		Toolbar toolbar = getView().getControl(toolbarName);
		// itemClick receives toolbar clicks only through this registration.
		toolbar.addItemClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The value chosen in this combo is read in the bt_llm branch and turned into an LLM by
		// LLM.parse.
		List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
		ComboEdit languageModel = getView().getControl("language_model");
		languageModel.setComboItems(comboItems);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Default text, so any key not matched by a case still writes "结果：" to text_result and
		// shows it.
		String result = "结果：";
		switch (evt.getItemKey()) {
			case "bt_search_collection_name":
				// Only fills the collection_name field, so the bt_del_collection_name branch can
				// drop the name shown here or one typed by hand.
				String collectionName = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).getCollectionName();
				this.getModel().setValue("collection_name", collectionName);
				break;
			case "bt_del_collection_name":
				// Whatever is in collection_name at click time is dropped, including a name typed
				// by the user.
				String collection_name = (String)this.getModel().getValue("collection_name");
				DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
						.withCollectionName(collection_name)
						.build();
				// The result text is built from the outcome and status, and the message when the call
				// failed (a success carries none).
				R<RpcStatus> rs = MilvusClientFactory.getClient().dropCollection(dropCollectionParam);
				result = collection_name + (rs.getException() == null ? "删除成功:" : "删除失败:") + rs.getStatus() + (rs.getException() == null ? "" : rs.getMessage());
				break;
			case "click":
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setFormId("gpt_gai_form_embedded");
				showParameter.getOpenStyle().setShowType(ShowType.NonModal);
				// The position is serialized as "[550,500]" and selectedControls as "[]", both
				// passed as JSON strings.
				JSONArray position = new JSONArray();
				position.add(550);
				position.add(500);
				showParameter.setCustomParam("position", JSON.toJSONString(position));
				showParameter.setCustomParam("selectedControls", JSON.toJSONString(new JSONArray()));
				getView().showForm(showParameter);
				break;
			case bt_llm:
				String input = (String) this.getModel().getValue(userinput);
				String system = (String) this.getModel().getValue(text_system);
				String llmString = (String) this.getModel().getDataEntity().get("language_model");
				LLM llm = LLM.parse(llmString);
				Prompt prompt = new Prompt();
				prompt.setLlm(llm);
				prompt.setLlmStyle(LlmStyle.BALANCE);
				prompt.setPrompt(system);
				// The system text becomes the prompt and the user input is passed on its own; the
				// call blocks until the model returns content.
				Result2User result2User = LlmService.syncGpt(prompt, null, null, input, 0);
				result = version + "模型同步调用结果：" + result2User.getContent();
				break;
			case button_embedding:
				String embeddingInput = (String) this.getModel().getValue(embedding_input);
				// Only the embedding call is timed. For example, start 1000 and end 1250 give
				// "embedding接口耗时:250" followed straight away by the JSON of the first vector.
				long start = System.currentTimeMillis();
				Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(Collections.singletonList(embeddingInput));
				// One input was sent, so only the first vector is shown.
				result = "embedding接口耗时:" + (System.currentTimeMillis() - start) + JSON.toJSONString(result4Embedding.getVectorList().get(0));
				break;
			case button_embedding_search:
				input = (String) this.getModel().getValue(embedding_search_input);
				// Appending "" turns the value into text before parsing, so a null value becomes
				// "null" and parseLong throws. A parsed 0 is rejected below.
				Long repoId = Long.parseLong(this.getModel().getValue(bigIntRepoId) + "");
				if (repoId.equals(0L)) {
					// The exception stops the branch before any service call, and text_result
					// keeps its old value.
					throw new KDBizException("repoId必须输入。");
				}
				start = System.currentTimeMillis();
				result4Embedding = EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).embedding(Collections.singletonList(input));
				// middle splits the two timings. For example, start 0, middle 300 and end 420
				// report 300 ms for embedding and 120 ms for the Milvus search.
				long middle = System.currentTimeMillis();
				// The search is limited to the single repoId and returns chunk ids, not text.
				List<Long> chunkIdList = MilvusService.getExecutor(LLM.AZURE_EMBEDDING_ADA_002).searchIds(result4Embedding.getVectorList().get(0), Collections.singletonList(repoId));
				result = "embedding接口耗时" + (middle - start) + "milvus搜索耗时：" + (System.currentTimeMillis() - middle) + JSON.toJSONString(chunkIdList);
				break;

			case button_sync_micro:
				String gaiConfigJson = (String) this.getModel().getValue(gaiconfig);
				String rootPageId = (String) this.getModel().getValue(rootpageid);
				DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit",
						new Object[] { rootPageId, gaiConfigJson});
				// The shown result only repeats the two inputs; nothing returned by the remote
				// call is used.
				result = rootPageId + gaiConfigJson;
				break;
			default:
				break;
		}
		// Every branch that does not throw reaches this point, including the default branch.
		this.getModel().setValue(textResult, result);
		getView().showSuccessNotification("结果：" + result);
	}
}
