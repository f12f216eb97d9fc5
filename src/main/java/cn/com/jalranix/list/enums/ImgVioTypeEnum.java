package cn.com.jalranix.list.enums;

/**
 * State of an image in the image check; the name is stored as the "isUp" value.
 */
public enum ImgVioTypeEnum {
    /**
     * Renaming a constant changes the stored "isUp" value; saved records keep the old name.
     */
    NOT,
    UPSUCCESS,
    NOTEXIST,
    ERR,
    SUCCESS
}
