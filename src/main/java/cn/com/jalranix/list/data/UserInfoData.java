/*
 * Holder for one user on the member page. Values go in through the setters and come back out
 * unchanged, with nothing checked or converted between them.
 */
package cn.com.jalranix.list.data;

/**
 * User shown on the member page; serialized with Gson for the page.
 */
public class UserInfoData {
    /**
     * A long, so ids beyond the int range are held without loss.
     */
    private long id;
    /**
     * Held as an int rather than a boolean, so it is written out as a number. Any int is accepted,
     * not only 0 and 1.
     */
    private int isUserVip;
    /**
     * Kept as the text that was set. Nothing here parses it or compares it as a time.
     */
    private String vipEndTime;
    private String nickname;
    private String avatarUrl;
    private int userType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIsUserVip() {
        return isUserVip;
    }

    public void setIsUserVip(int isUserVip) {
        this.isUserVip = isUserVip;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
