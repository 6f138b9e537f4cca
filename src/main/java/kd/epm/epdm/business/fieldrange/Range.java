/*
 * Base of all range kinds, holding the shared integer scope. Its JSON annotation names the key and
 * the subclasses, so a serialized range comes back as the right subclass.
 */
package kd.epm.epdm.business.fieldrange;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * One value range of a field or dimension (scope: how the value is expanded).
 */
@JSONType(typeKey = "rangeType", seeAlso = {FieldRange.class, MemberRange.class})
public class Range implements Serializable {
    // An int code; field ranges compare it as text with FieldConditionEnum codes when they are
    // displayed.
    private int scope;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
