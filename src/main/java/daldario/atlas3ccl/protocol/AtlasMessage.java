/*
 * Builds and reads Atlas protocol messages, whose payload nests every field under one entry keyed
 * by the message name. The public constructors build outgoing messages by wrapping the field map
 * under that name. The package-private constructor adopts a received Message and unpacks the name
 * and field map from its payload. The typed instance getters all read that field map through the
 * static getters, which return null and log a "ccl.warning" when a present value has the wrong
 * type. getResult and getReason turn conventional fields into Result and Reason objects.
 */
package daldario.atlas3ccl.protocol;

import daldario.util.ArgumentChecks;
import daldario.util.ValueConverter;
import daldario.log.Logger;
import daldario.log.LoggerStringable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Represents Atlas protocol message. The message payload contains exactly one field which is named by the message
 * name and whose value is the map of message fields.
 *
 */
public final class AtlasMessage implements LoggerStringable, Message.Messagable {
    private final Message m_message;
    private final String m_strMessageName;
    /**
     * Field map the instance getters read; the public constructors store it as an unmodifiable
     * view, while the Message constructor keeps the map found in the payload as it is.
     */
    private final Map<String, Object> m_mapPayloadContents;

    /**
     * Construct a message.
     *
     * @param strMessageName - non-null message name
     * @param mapFields - key/value pairs valid for this message (may be null)
     * @param strClientSessionId - session ID of this client
     * @param strCallbackClientSessionId - callback client session ID
     */
     public AtlasMessage(String strMessageName, Map<String, Object> mapFields, String strClientSessionId, String strCallbackClientSessionId) {
        // Name and both session ids are checked for being non-empty; the field map alone may be
        // null.
        ArgumentChecks.checkNotEmpty(strMessageName, "strMessageName");
        ArgumentChecks.checkNotEmpty(strClientSessionId, "sid");
        ArgumentChecks.checkNotEmpty(strCallbackClientSessionId, "csid");

        MessageHeader header = new MessageHeader(null, strClientSessionId, strCallbackClientSessionId);
        // The wrapped payload holds the caller's map itself under the message name, and
        // m_mapPayloadContents views that same map; with a null mapFields the two sides get
        // separate empty maps.
        Map<String, Object> mapPayload = wrapPayloadContents(strMessageName, mapFields);
        m_message = new Message(header, mapPayload, null);
        m_strMessageName = strMessageName;
        m_mapPayloadContents = Collections.unmodifiableMap(mapFields == null ? new HashMap<String, Object>() : mapFields);
    }

    /**
     * Extra wrapper of {@link AtlasMessage#AtlasMessage(String, Map, String, String)}
     */
    public AtlasMessage(String strMessageName, Object[][] nameValuePairs, String strClientSessionId, String strCallbackClientSessionId) {
        // Turns the name/value rows into a map with Message.arrayToMap and delegates, so all
        // argument checks happen in the delegated constructor.
        this(strMessageName, Message.arrayToMap(nameValuePairs), strClientSessionId, strCallbackClientSessionId);
    }

    AtlasMessage(Message msg) {
        ArgumentChecks.checkNotNull(msg, "msg");
        m_message = msg;

        Object payload = msg.getPayload();
        // A received payload is read as a List whose first element is a Map whose first entry maps
        // the message name to the field Map; e.g. [{"login": {"user": "x"}}] gives name "login"
        // and fields {user=x}. Only that first element and first entry are read, and an empty list
        // or map makes next() throw NoSuchElementException.
        ArgumentChecks.checkTrue(payload instanceof List<?>, "msg is an Atlas message");
        List<?> list = (List<?>) payload;
        Map<?, ?> map = (Map<?, ?>) list.iterator().next();
        Map.Entry<?, ?> entry = map.entrySet().iterator().next();
        m_strMessageName = (String) entry.getKey();
        Object value = entry.getValue();
        ArgumentChecks.checkTrue(value instanceof Map<?, ?>, "mapPayloadContents instanceof Map");

        @SuppressWarnings("unchecked")
        Map<String, Object> tmp = (Map<String, Object>) value;
        m_mapPayloadContents = tmp;

    }

    /**
     * Builds the one-entry outer map {strMessageName: fields}, substituting an empty
     * ConcurrentHashMap when the fields are null.
     */
    private static Map<String, Object> wrapPayloadContents(String strMessageName, Map<String, Object> mapPayload) {
        ArgumentChecks.checkNotEmpty(strMessageName, "strMessageName");

        Map<String, Object> mapPayloadContents = mapPayload != null ? mapPayload : new ConcurrentHashMap<String, Object>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(strMessageName, mapPayloadContents);
        return map;
    }


    @Override
    public Message getMsg() {
        return m_message;
    }


    public String getMessageName() {
        return m_strMessageName;
    }

    public Object getFieldAsObject(String nameField) {
        return m_mapPayloadContents.get(nameField);
    }

    public String getFieldAsString(String nameInPayload) {
        return getFieldAsString(m_mapPayloadContents, nameInPayload);
    }

    public Map<String, Object> getFieldAsMap(String nameInPayload) {
        return getFieldAsMap(m_mapPayloadContents, nameInPayload);
    }

    public List<Object> getFieldAsList(String nameInPayload) {
        return getFieldAsList(m_mapPayloadContents, nameInPayload);
    }

    public List<String> getFieldAsListOfStrings(String nameInPayload) {
        return getFieldAsListOfStrings(m_mapPayloadContents, nameInPayload);
    }

    public List<Map<String, Object>> getFieldAsListOfMaps(String nameInPayload) {
        return getFieldAsListOfMaps(m_mapPayloadContents, nameInPayload);
    }

    public Integer getFieldAsInteger(String nameInPayload) {
        return getFieldAsInteger(m_mapPayloadContents, nameInPayload);
    }

    public Long getFieldAsLong(String nameInPayload) {
        return getFieldAsLong(m_mapPayloadContents, nameInPayload);
    }

    public Boolean getFieldAsBoolean(String nameInPayload) {
        return getFieldAsBoolean(m_mapPayloadContents, nameInPayload);
    }

    /**
     * Returns the value only if it already is a String, with no conversion, so an Integer 5 yields
     * null and a warning; an absent key returns null without logging.
     */
    public static String getFieldAsString(Map<String, ?> mapPayload, String nameInPayload) {
        String s = null;
        Object o = mapPayload.get(nameInPayload);
        if (o instanceof String) {
            s = (String) o;
        } else if (o != null) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type String", nameInPayload);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getFieldAsMap(Map<String, ?> mapPayload, String nameInPayload) {
        Map<String, Object> map = null;
        Object o = mapPayload.get(nameInPayload);
        if (o instanceof Map<?, ?>) {
            // The view blocks changes made through it but still reflects later changes to the
            // payload's own map.
            map = Collections.unmodifiableMap((Map<String, Object>) o);
        } else if (o != null) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type Map", nameInPayload);
        }
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Object> getFieldAsList(Map<String, ?> mapPayload, String nameInPayload) {
        List<Object> list = null;
        Object o = mapPayload.get(nameInPayload);
        if (o instanceof List<?>) {
            list = Collections.unmodifiableList((List<Object>) o);
        } else if (o != null) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type List", nameInPayload);
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<String> getFieldAsListOfStrings(Map<String, ?> mapPayload, String nameInPayload) {
        List<String> list = null;
        Object o = mapPayload.get(nameInPayload);
        // A List is returned as a read-only view without checking element types; a String is split
        // on commas into a new list, e.g. "a,b,,c" gives [a, b, c] because StringTokenizer skips
        // empty tokens.
        if (o instanceof List<?>) {
            list = Collections.unmodifiableList((List<String>) o);
        } else if (o instanceof String) {
            list = new ArrayList<String>();
            StringTokenizer tokenizer = new StringTokenizer((String) o, ",");
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken());
            }
        } else if (o != null) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type List"
                    ,nameInPayload);
        }
        return list;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Map<String, Object>> getFieldAsListOfMaps(Map<String, ?> mapPayload, String nameInPayload) {
        // Only the first element is checked for being a Map, and an empty list comes back as an
        // empty result rather than null. Unlike the plain getters, a missing field is logged too,
        // because getFieldAsList returns null for it and that reaches the else branch.
        List<Object> list = getFieldAsList(mapPayload, nameInPayload);
        List<Map<String, Object>> listOfMaps = null;
        if (list != null) {
            listOfMaps = Collections.unmodifiableList((List) list);
            if (!list.isEmpty()) {
                Object first = list.iterator().next();
                if (!(first instanceof Map)) {
                    listOfMaps = null;
                    Logger.defaultLogger.log("ccl.warning", "{0} is not of type List<Map>"
                            ,nameInPayload);
                }
            }
        } else {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type List<Map>", nameInPayload);
        }
        return listOfMaps;
    }




    public static Integer getFieldAsInteger(Map<String, ?> mapPayload, String nameInPayload) {
        Integer value = null;
        Object o = mapPayload.get(nameInPayload);
        if (o != null) {
            // Conversion is left to ValueConverter.toInt; a null from it means a present value
            // could not be converted, which is the only case logged.
            value = ValueConverter.toInt(o);
            if (value == null) {
                Logger.defaultLogger.log("ccl.warning", "{0} is not of type Integer", nameInPayload);
            }
        }
        return value;
    }

    public static Long getFieldAsLong(Map<String, ?> mapPayload, String nameInPayload) {
        Long value = null;
        Object o = mapPayload.get(nameInPayload);
        // toLong runs even for an absent field; the warning is kept to a present value that failed
        // to convert.
        value = ValueConverter.toLong(o);
        if ((o != null) && (value == null)) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type Long", nameInPayload);
        }
        return value;
    }

    public static Boolean getFieldAsBoolean(Map<String, ?> mapPayload, String nameInPayload) {
        Object o = mapPayload.get(nameInPayload);
        // The warning is logged whenever conversion yields null, which here includes a missing
        // field, unlike the Integer and Long getters.
        Boolean b = ValueConverter.toBoolean(o);
        if (b == null) {
            Logger.defaultLogger.log("ccl.warning", "{0} is not of type Boolean", nameInPayload);
        }
        return b;
    }


    /**
     * A message without a "result" map counts as success, with code 0 and "success"; otherwise
     * code and descr come from that map and either may be null when missing or of the wrong type.
     * The header's source client session id is attached in both cases.
     */
    public Result getResult() {
        Result result = null;
        Map<String, Object> map = getFieldAsMap(m_mapPayloadContents, "result");
        if (map != null) {
            Integer code = getFieldAsInteger(map, "code");
            String strDescr = getFieldAsString(map, "descr");
            result = new Result(code, strDescr, m_message.getHeader().getSourceClientSessionId());
        } else {
            result = new Result(0, "success", m_message.getHeader().getSourceClientSessionId());
        }
        return result;

    }

    /**
     * Returns null unless "reason_id" converts to an Integer; "reason_str" may still be null
     * alongside it.
     */
    public Reason getReason() {
        Reason reason = null;
        Integer iReasonId = getFieldAsInteger("reason_id");
        String strReason = getFieldAsString("reason_str");
        if (iReasonId != null) {
            reason = new Reason(iReasonId, strReason);
        }
        return reason;
    }

    public Tid getTransactionId() {
        return m_message.getHeader().getTransactionId();
    }


    /**
     * Obtains the "permission" field as a list of maps.
     *
     * @return the permission list, or null if the field is missing
     */
    public List<Map<String, Integer>> getPermissionsListOfMaps() {
        // The elements are cast without checks; only getFieldAsList's test that the field is a
        // List applies.
        @SuppressWarnings({"rawtypes", "unchecked"})
        List<Map<String, Integer>> list = (List) getFieldAsList("permission");
        return list;
    }

    public void setGuaranteedDelivery(Boolean b) {
        m_message.setGuaranteedDelivery(b);
    }

    @Override
    public String toLoggerString() {
        return getMsg().toLoggerString();
    }

}
