/*
 * QQ profile fields in their own flat shape: an int ret plus nickname, two figureurl strings,
 * year, gender, province and city. No stateCode or msg envelope wraps them.
 */
package cn.com.jalranix.lib.bean;

/**
 * QQ用户信息（QQ接口原样返回，不是统一返回格式）
 */

public class QQUserInfoBean {
    /**
     * ret is the only numeric field and reads 0 until set; all the others are strings, including
     * year, which stays text and is never parsed here.
     */
    private int ret;
    private String nickname;
    private String figureurl_1;
    private String figureurl_2;
    private String year;
    private String gender;
    private String province;
    private String city;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The _1 and _2 suffixes carry through unchanged into the accessor names.
     */
    public String getFigureurl_1() {
        return figureurl_1;
    }

    public void setFigureurl_1(String figureurl_1) {
        this.figureurl_1 = figureurl_1;
    }

    public String getFigureurl_2() {
        return figureurl_2;
    }

    public void setFigureurl_2(String figureurl_2) {
        this.figureurl_2 = figureurl_2;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
