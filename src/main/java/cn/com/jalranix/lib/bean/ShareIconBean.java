/*
 * One share target with an ordering index, an int res, a display name, a package name and an
 * activity name; its natural order compares idx alone.
 */
package cn.com.jalranix.lib.bean;

/**
 * 分享图标，按 idx 升序排列
 */

public class ShareIconBean implements Comparable<ShareIconBean> {
    private int idx;
    private int res;
    private String name;
    private String packageName;
    private String actName;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    @Override
    public int compareTo(ShareIconBean o) {
        // Integer.compare avoids the overflow a subtraction could hit. For example, idx 1 against
        // 3 gives a negative result, so 1 sorts first, and equal idx gives 0. A null argument
        // throws NullPointerException on o.idx.
        return Integer.compare(idx, o.idx);
    }
}
