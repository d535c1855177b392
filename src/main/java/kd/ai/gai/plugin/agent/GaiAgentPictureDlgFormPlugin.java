/*
 * Backs the avatar dialog, which receives the current picture as custom param "picture". On
 * creation, each preset image control "img_<id>" gets its preset URL. The radio group is selected
 * when the passed picture contains a preset's path; otherwise the passed picture fills the custom
 * picture field. Clicking a preset image selects it, while entering a non-empty custom picture
 * clears the selection. OK stores a JSON of picture and background in the page cache and closes,
 * and beforeClosed returns that JSON, or null when absent, to the parent.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.gai.core.enuz.agent.AgentPictureEnum;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiAgentPictureDlgFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    protected Log log = LogFactory.getLog(this.getClass());

    private static final String KEY_PICTURE = "picture";
    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_CUSTOM_PICTURE = "custompicture";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    private static final String CACHE_KEY_RETURN_DATA = "returnData";
    private static final String KEY_PICTURE_RADIO_GROUP = "pictureradiogroup";
    private static final String KEY_IMG_PREFIX = "img_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);
        // The enum decides which preset image controls exist; only controls that support clicks
        // get this plugin as listener.
        for (AgentPictureEnum agentPictureEnum : AgentPictureEnum.values()) {
            Control image = this.getControl(String.format("%s%s", KEY_IMG_PREFIX, agentPictureEnum.getId()));
            if (image instanceof ISuportClick) {
                ((ISuportClick) image).addClickListener(this);
            }
        }
    }

    /**
     * 处理按钮的点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equalsIgnoreCase(controlKey, KEY_BTN_CANCEL)) {
            // 取消，恢复打开弹窗时传入的头像
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // Cancel only restores the custom field to the passed picture. It neither closes the
            // dialog nor writes return data.
            String selectedPicture = fsp.getCustomParam(KEY_PICTURE);
            this.getModel().setValue(KEY_CUSTOM_PICTURE, selectedPicture);
        } else if (StringUtils.equalsIgnoreCase(controlKey, KEY_BTN_OK)) {
            // 点击确定按钮，处理预设头像中的数据
            String pictureId = (String) this.getModel().getValue(KEY_PICTURE_RADIO_GROUP);
            String picture = null;
            // A custom picture is also returned with the LIGHT_BLUE background, since only a
            // selected preset overrides it.
            String background = AgentPictureEnum.LIGHT_BLUE.getBackground();
            if (StringUtils.isNotEmpty(pictureId)) {
                AgentPictureEnum agentPictureEnum = AgentPictureEnum.fromId(pictureId);
                picture = agentPictureEnum.getPicture();
                // The value returned by uploadPresetPicture2ImageServer, not the preset path, is
                // what goes back to the parent.
                picture = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
                background = agentPictureEnum.getBackground();
            } else {
                // A custom picture is returned as entered and may be empty.
                picture = (String) this.getModel().getValue(KEY_CUSTOM_PICTURE);
            }
            JSONObject dataJo = new JSONObject();
            dataJo.put(KEY_PICTURE, picture);
            dataJo.put(KEY_BACKGROUND, background);
            // Stored as a string so beforeClosed can read it back when the view closes.
            this.getPageCache().put(CACHE_KEY_RETURN_DATA, JSONObject.toJSONString(dataJo));
            this.getView().close();
        } else if (StringUtils.startsWithIgnoreCase(controlKey, KEY_IMG_PREFIX)) {
            // 选择了默认的头像
            this.getModel().setValue(KEY_PICTURE_RADIO_GROUP, controlKey.replace(KEY_IMG_PREFIX, ""));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (StringUtils.equalsIgnoreCase(name, KEY_CUSTOM_PICTURE)) {
            // Only the first change row is read, and a null new value counts as empty.
            String customPicture = changeData[0].getNewValue() != null ? changeData[0].getNewValue().toString() : "";
            if (StringUtils.isNotEmpty(customPicture)) {
                // 自定义头像，取消选中状态
                this.getModel().setValue(KEY_PICTURE_RADIO_GROUP, null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean isCustomPicture = true;
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String selectedPicture = fsp.getCustomParam(KEY_PICTURE);
        AgentPictureEnum[] agentPictureEnums = AgentPictureEnum.values();
        if (agentPictureEnums != null && agentPictureEnums.length > 0) {
            for (AgentPictureEnum agentPictureEnum : agentPictureEnums) {
                // 返回当前Agent的头像时，选中默认头像单选框
                String picture = agentPictureEnum.getPicture();
                // Every preset control gets its preset URL, whether or not it matches.
                Image image = this.getView().getControl(String.format("%s%s", KEY_IMG_PREFIX, agentPictureEnum.getId()));
                image.setUrl(picture);
                // Uses contains rather than equals, so a stored picture that embeds a preset path
                // still matches. If several presets match, the last one in enum order stays
                // selected.
                if (StringUtils.contains(selectedPicture, picture)) {
                    this.getModel().setValue(KEY_PICTURE_RADIO_GROUP, agentPictureEnum.getId());
                    isCustomPicture = false;
                }
            }
        }
        // The custom field is filled only when no preset matched and a picture was passed.
        if (isCustomPicture && StringUtils.isNotEmpty(selectedPicture)) {
            this.getModel().setValue(KEY_CUSTOM_PICTURE, selectedPicture);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // No data exists when the dialog closes any way other than OK, so null is returned and the
        // parent leaves its picture unchanged.
        String returnData = this.getPageCache().get(CACHE_KEY_RETURN_DATA);
        JSONObject dataJo = null;
        if (StringUtils.isNotEmpty(returnData)) {
            dataJo = JSON.parseObject(returnData);
        }
        this.getView().returnDataToParent(dataJo);
    }
}
