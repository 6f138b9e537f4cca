// Host stand-in: the current language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /**
     * Always zh_CN here, unlike the platform, which gives the current request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
