package cn.com.jalranix.list.dao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Local row of a signed-in user, one per unionid.
 */
@Entity
public class TodoUser {
    @Id(autoincrement = true)
    private Long id;
    private String unionid;
    private String nickname;
    private String imgUrl;
    private int userType;
    private long imgPosition;

    public TodoUser(Long id, String unionid, String nickname, String imgUrl, int userType, long imgPosition) {
        this.id = id;
        this.unionid = unionid;
        this.nickname = nickname;
        this.imgUrl = imgUrl;
        this.userType = userType;
        this.imgPosition = imgPosition;
    }

    /**
     * Leaves id and the strings null and the numbers 0.
     */
    public TodoUser() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUnionid() {
        return this.unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getUserType() {
        return this.userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public long getImgPosition() {
        return this.imgPosition;
    }

    public void setImgPosition(long imgPosition) {
        this.imgPosition = imgPosition;
    }

}
