// Stand-in for the maker's SDK: a member picked with its range.
package kd.sdk.epm.epbs.f7.member;

public interface IMemberRange {

    Long getMemberId();

    String getMemberNumber();

    String getMemberName();

    /** The range (e.g. the member only, or with its descendants). */
    int getScope();
}
