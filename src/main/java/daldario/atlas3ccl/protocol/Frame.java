/*
 * Frame whose JSON data, named "msgarray", is the list of its messages' JSON objects. Each added
 * message also adds an estimate of its serialized size to a running total, which getSize reports
 * alongside the message count from getCount.
 */
package daldario.atlas3ccl.protocol;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frame carrying an array of messages.
 */
public class Frame extends FrameBase {

    private final List<Message> m_listMessages;
    private final AtomicInteger m_arSize;

    protected Frame() {
        super(FrameBase.FrameType.Frame);
        m_listMessages = new ArrayList<Message>();
        m_arSize = new AtomicInteger(0);
    }

    Frame(List<Message> msgs) {
        this();
        if (msgs != null && msgs.size() > 0) {
            for(Message msg: msgs) {
                addMessage(msg);
            }
        }
    }

    /**
     * Returns the running size estimate after this message is counted.
     */
    protected int addMessage(Message msg) {
        int iMsgSize = calcMessageSize(msg);
        m_listMessages.add(msg);
        return m_arSize.addAndGet(iMsgSize);
    }

    private int calcMessageSize(Message msg) {
        // Each message counts 180 for metadata plus its payload estimate; e.g. a payload map {"a":
        // "xyz"} adds (1+3)+(3+3)=10, giving 190.
        int msgSize = 180; //message's metadata
        Object payload = msg.getPayload();
        if (payload != null) {
            msgSize += calcObjectSize(payload);
        }
        return msgSize;
    }

    /**
     * Estimates JSON text length by type: null 4 as in "null", Integer 11 and Long 20 as their
     * longest decimal forms, Boolean 5 as in "false", Strings and byte arrays by length, and any
     * other object by its toString length with a warning.
     */
    private int calcObjectSize(Object obj) {
        int objSize = 0;
        if (obj == null) {
            objSize += 4;
        } else {
            if (obj instanceof String) {
                objSize += ((String) obj).length();
            } else if (obj instanceof Integer) {
                objSize += 11;
            } else if (obj instanceof Long) {
                objSize += 20;
            } else if (obj instanceof Double) {
                objSize += ((Double) obj).toString().length();
            } else if (obj instanceof List) {
                List<?> list = (List<?>) obj;
                objSize += calcListSize(list);
            } else if (obj instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) obj;
                objSize += calcMapSize(map);
            } else if (obj instanceof Boolean) {
                objSize += 5;
            } else if(obj instanceof byte[]) {
                objSize += ((byte[])obj).length;
            } else {
                Logger.defaultLogger.log("ccl.warning",
                        "Trying to JSON serialize object of type {0}.", obj.getClass().getName());
                objSize += obj.toString().length();
            }
        }
        return objSize;
    }

    /**
     * Each list item, and each map key and value below, adds 3 characters for the delimiters
     * around it.
     */
    private int calcListSize(List<?> list) {
        int listSize = 0;
        for (Object listItem : list) {
            listSize += calcObjectSize(listItem) + 3; //3 chars for parameter's delim, value's delim and comma
        }
        return listSize;
    }

    private int calcMapSize(Map<?, ?> map) {
        int mapSize = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            mapSize += calcObjectSize(entry.getKey()) + 3; //3 chars for parameter's delim, value's delim and comma
            mapSize += calcObjectSize(entry.getValue()) + 3; //3 chars for parameter's delim, value's delim and comma
        }
        return mapSize;
    }

    int getSize() {
        return m_arSize.get();
    }

    int getCount() {
        return m_listMessages.size();
    }

    @Override
    protected Object getData() {
        ArrayList<Object> msgArray = new ArrayList<Object>(m_listMessages.size());
        for (Message msg : m_listMessages) {
            msgArray.add(msg.toJSONObject());
        }
        return msgArray;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the size total.
     */
    List<Message> getMessages() {
        return m_listMessages;
    }

    @Override
    protected String getDataName() {
        return "msgarray";
    }
}
