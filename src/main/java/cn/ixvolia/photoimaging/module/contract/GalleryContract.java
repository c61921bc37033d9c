package cn.ixvolia.photoimaging.module.contract;

import cn.ixvolia.photoimaging.base.ibase.IPresenter;
import cn.ixvolia.photoimaging.base.ibase.IView;
import cn.ixvolia.photoimaging.data.entity.Patient;
import cn.ixvolia.photoimaging.data.entity.Photo;

import java.util.List;

/**
 * Pairs the gallery screen with its presenter. The view only receives photo data and progress
 * text.
 */
public interface GalleryContract {

    /**
     * Callbacks the presenter makes on the gallery screen.
     */
    interface View extends IView {
        /**
         * 更新数据
         *
         * @param photos 数据list
         */
        void setData(List<Photo> photos);

        /**
         * 展示dialog value
         *
         * @param show 是否显示
         * @param msg   展示的提示信息
         */
        void showProgressText(boolean show, String msg);
    }

    /**
     * Operations the gallery screen asks of the presenter, all working on one patient's photo
     * folder.
     */
    interface Presenter extends IPresenter<GalleryContract.View> {
        /**
         * 加载患者对应的图片，从本地取
         *
         * @param patientID 患者id
         * @param fName     患者first name
         * @param lName     患者last name
         */
        void loadPhoto(String patientID, String fName, String lName);

        /**
         * 切换用户的时候，判断导出目录对应的子目录中是否已经有患者的目录，
         * 如果没有则新建一个文件夹，名称由用户的信息组成：ID_FirstName_LastName
         *
         * @param patient 病人的信息
         */
        void switchPatient(Patient patient);

        /**
         * 根据文件路径删除文件
         *
         * @param fileNames 选中要删除的文件路径list
         */
        void deletePhotos(List<Photo> fileNames);

        /**
         * 上传文件到亚马逊云
         *
         * @param photoList 选中的文件列表
         */
        void uploadFile(List<Photo> photoList);
    }
}
