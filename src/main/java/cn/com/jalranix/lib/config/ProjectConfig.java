/*
 * Central app constants: folder ids, content-check category codes, size limits, storage keys, file
 * suffixes, resize query suffixes and paging values. All are final except appCode, appVer and
 * config, which are plain statics shared by the whole process.
 */
package cn.com.jalranix.lib.config;

import cn.com.jalranix.lib.bean.ProjectConfigBean;

// 项目配置
public class ProjectConfig {
    // 项目版本
    public static int appCode = 100;
    /**
     * Nothing ties appVer to appCode, so raising one does not change the other.
     */
    public static String appVer = "1.0.1";
    // 项目tag标签
    public static final String PROJECT_TAG = "todo.list";
    // 默认目录
    public static final long DEFALUTFOLDERID = 1;
    // 回收站目录
    public static final long RECYCLEFOLDERID = 0;
    // 销毁
    public static final long DESTROYFOLDERID = -1;
    // 敏感值
    public static final int PORN = 2; // 涉黄
    /**
     * These codes are not in declaration order; values 1 to 6 are each used once, so compare by
     * constant, never by position.
     */
    public static final int VIO = 1; // 暴力
    public static final int TERRORISM = 3; // 暴恐
    public static final int POLITICS = 4; // 政治
    public static final int ABUSE = 6; // 辱骂
    public static final int BAN = 5; // 违禁
    // 审核
    public static final int EXAMINEPIC = 1;
    public static final int EXAMINETXT = 2;
    // 敏感图片张数
    public static final int COMPICSNUM = 20;
    public static final int PICSNUM = 50;
    public static final int WORDSNUM = 50000;
    // 任务条数
    public static final String HISTORYPROCESS = "historyprocess";
    public static final long HISTORYSTEP = 13000;
    public static final String MARKPROCESS = "markprocess";
    // 图片数组
    public static final String IMAGELISTS = "imagelists";
    // 标记数组
    public static final String MARKLISTS = "marklists";
    // 标记改变数字
    public static final int CHANGE_PERCENTAGE = 20;
    // 标记数据
    public static final String MARKDATA = "markdata";
    // 标记图片
    public static final String MARKIMAGES = "markimages";
    // 标签保存任务key
    public static final String HANDLERECORDKEY = "handle_record_key";
    public static final String BACK_SAVE_HANDLE_KEY = "back_save_handle_key";
    // 违规内容标识
    public static final String HANDLEVIOKEY = "handle_vio_key";
    // 标识
    public static final String BASE64 = ".BASE64";
    /**
     * Case differs: BASE64, PDF, WEBP and DOCX are upper case while JSON and JMARK are lower, so
     * case-sensitive suffix checks must use them as written.
     */
    public static final String JSON = ".json";
    public static final String JMARK = ".jmark";
    public static final String PDF = ".PDF";
    public static final String WEBP = ".WEBP";
    public static final String DOCX = ".DOCX";
    /**
     * IMG_PREFIX begins with NOTE_PREFIX, so a startsWith check on NOTE_PREFIX also matches image
     * names; test IMG_PREFIX first.
     */
    public static final String NOTE_PREFIX = "N";
    public static final String IMG_PREFIX = "NP";

    // 分享后缀
    public static final String SHARE_SUFFIX = "?x-bce-process=image/resize,m_fill,w_200,h_200";
    /**
     * Same resize query as SHARE_SUFFIX but with a 500 by 400 target instead of 200 by 200; it
     * starts with a question mark, so it fits only an address that has no query yet.
     */
    public static final String SHARE_MP_SUFFIX = "?x-bce-process=image/resize,m_fill,w_500,h_400";

    // 分页
    public static final int LIST_NUM = 30;
    // 标题不超过字数
    public static final int TITLE_LEN = 150;

    // 开发者判断
    public static final String DEVELOPER = "a=a1";
    // 阿里商户号
    public static final String MERCHANT = "qumi";
    /**
     * Comma-separated list whose first entry equals MERCHANT.
     */
    public static final String ALIMERCHANTS = "qumi,norsavio";
    // 小程序页面链接
    public static final String MPNOTEPATH = "pages/note-temp-preview/index?code=";

    // 版本判断
    public static final int VERSION_MOD = 15;
    public static final int HUAWEIREFRESH = 1;
    public static final int HUAWEINOREFRESH = 0;

    // 默认图片地址
    public static final String VIOLATION_IMG_URL = "images/violation/default_images.jpg";
    public static final String VIOLATION_IMG_NAME = "violation_default_images.jpg";

    // 上传进度图片
    public static final String UPLOAD_PREGRESS_IMG_TAG = "images/progress/upload_progress_";
    // 转存储
    public static final String TRANSFER_TAG = "img.todo.transfer";
    // 404报错
    public static final String NOT_FOUND_ERR = "404 not found";
    // 标签配置
    public static ProjectConfigBean config;
}
