// Stand-in for GalleryFinal's PhotoInfo (cn.finalteam.galleryfinal): part of a small working replacement, not the library.
package cn.finalteam.galleryfinal.model;

/** A picked or cropped image: the path of its file. */
public class PhotoInfo {

    private final String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
