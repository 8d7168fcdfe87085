/* Stand-in for the platform: the kinds of pages of history-versioned data. */
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    CHANGE_PAGE("changePage"), HIS_PAGE("hisPage");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
