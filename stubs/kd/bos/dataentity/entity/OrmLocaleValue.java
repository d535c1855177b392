package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

/**
 * Stand-in for the host platform: the value of a multilingual field; here the one language. As JSON it is its text.
 */
public class OrmLocaleValue extends LocaleString implements JSONAware {
    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text in the current language. */
    public String getLocaleValue() {
        return toString();
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toString());
    }
}
