/*
 * Callback contract with two no-argument events, one for album selection and one for the camera.
 */
package cn.com.jalranix.list.listener;

public interface OnPictureSelectorListener {

    void onSelectorAlbum();

    void onCamera();

}
