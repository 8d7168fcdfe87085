/* Stand-in for the platform: the message service. Nothing goes out; each message is kept in the store as a bos_message
 * record (title, content, entity, bizdataid). */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        DynamicObject sent = new DynamicObject(Meta.type("bos_message"));
        sent.set("title", message.getTitle());
        sent.set("content", message.getContent());
        sent.set("entity", message.getEntityNumber());
        sent.set("bizdataid", message.getBizDataId());
        return Store.save(sent);
    }
}
