/*
 * Saves chat messages, creating their session on first use. A session row is created only when
 * none exists for the given id, named from that message and owned by the current user; each call
 * then adds one message row with a freshly generated id.
 */
package kd.ai.gai.core.service.agent;

import java.util.Date;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对话消息服务：消息保存在 gai_chat_message，所属会话 gai_chat_session 在第一条消息时建立
 */
public class MessageService {

    private static final String ENTITY_SESSION = "gai_chat_session";
    private static final String ENTITY_MESSAGE = "gai_chat_message";
    /** 会话名称取第一条消息的前若干字 */
    private static final int SESSION_NAME_LENGTH = 50;

    private MessageService() {
    }

    /**
     * 保存一条消息；会话不存在时先建立，以本消息为名称。parentId 为所回答的消息（用户消息为 null），skill 为所用技能（可为 null）
     */
    public static Message insertMessage(String chatSessionId, String content, Long parentId, Skill skill,
                                        ChatMessageTypeEnum type, EnableEnum enable) {
        // The session id must be numeric text, or Long.parseLong throws NumberFormatException.
        long sessionId = Long.parseLong(chatSessionId);
        // One timestamp is shared, so a new session and its first message get the same creation
        // time.
        Date now = new Date();
        if (!QueryServiceHelper.exists(ENTITY_SESSION, sessionId)) {
            DynamicObject session = BusinessDataServiceHelper.newDynamicObject(ENTITY_SESSION);
            session.set("id", sessionId);
            // Names are cut to 50 characters, so an 80-character first message names the session
            // with its first 50; shorter text is used whole.
            session.set("name", content.length() > SESSION_NAME_LENGTH ? content.substring(0, SESSION_NAME_LENGTH) : content);
            session.set("userid", RequestContext.get().getCurrUserId());
            session.set("createtime", now);
            SaveServiceHelper.save(new DynamicObject[]{session});
        }
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(ENTITY_MESSAGE);
        long id = DB.genLongId("t_gai_chat_message");
        message.set("id", id);
        message.set("sessionid", sessionId);
        // A message with no parent is stored with parent id 0.
        message.set("parentid", parentId == null ? 0L : parentId);
        message.set("type", type.name());
        message.set("content", content);
        // Skill id and type are stored only when a skill is given; otherwise both fields stay
        // unset.
        if (skill != null) {
            message.set("skillid", skill.getId());
            message.set("skilltype", skill.getType().name());
        }
        message.set("enable", enable.getKeyStr());
        message.set("createtime", now);
        SaveServiceHelper.save(new DynamicObject[]{message});
        // The returned Message carries only the new id and the content.
        return new Message(id, content);
    }
}
