/*
 * Stores one dimension-member range by id, number and name, with a flag that starts as true. It
 * shows the name when one is set, falling back to the number, and reports "member" as its JSON
 * type key.
 */
package kd.epm.epdm.business.fieldrange;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A dimension member range.
 */
@JSONType(typeName = "member", orders = "rangeType")
public class MemberRange extends Range {
    private Long memberId;
    private String memberNumber;
    private String memberName;
    /**
     * Starts true for every new instance unless set otherwise.
     */
    private boolean member = true;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public String getShowStr() {
        // Falls back to the number when no name is set; if both are null the result is null, which
        // Item then joins as "null".
        return memberName == null ? memberNumber : memberName;
    }

    /** The JSON type key of the range kind. */
    public String getRangeType() {
        // The fixed "member" is written under Range's type key, so JSON parsing rebuilds a
        // MemberRange.
        return "member";
    }
}
